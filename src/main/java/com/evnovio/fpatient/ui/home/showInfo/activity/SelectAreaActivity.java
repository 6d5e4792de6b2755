/*
 * Hosts the city list and area list fragments under two tabs and shows one at a time in the
 * FragmentContent container. The launching intent's extras give the starting tab, the title and
 * the two tab labels. Each fragment is created the first time its tab is picked and afterwards is
 * only hidden or shown, so it is not rebuilt. The fragments set this activity's result and finish
 * it when an item is tapped. The back button, or a tap on the tab already open, finishes it with
 * no result set.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovio.fpatient.R;

public class SelectAreaActivity extends Activity implements View.OnClickListener {
	
	private ImageView selectBack;
	private ImageView city_indicator;
	private ImageView area_indicator;
	private TextView selectTitle;
	private TextView city_name;
	private TextView area_name;
	private View select_city;
	private View select_area;
	private String title;
	private String cityName;
	private String areaName;
	private int index = 1;  // 1表示当前选择城市标签页，2表示当前选择区域标签页
	private boolean city_selected = false;  // 城市标签页当前是否被选中
	private boolean area_selected = false;  // 区域标签页当前是否被选中
	
	private FragmentManager fragmentManager;
	/**
	 * Created lazily in setTabSelection and kept for the life of the activity; null means that tab
	 * has never been shown.
	 */
	private Fragment cityListFragment, areaListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_area);
		fragmentManager = getFragmentManager(); // 获取Fragment管理器对象
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Without an index extra the city tab opens first. With no extras at all the title
			// stays null rather than taking this default.
			this.title = bundle.getString("title", "地区选择");
			if (bundle.containsKey("index")) 
				this.index = bundle.getInt("index", 1);  // 根据编辑框选择的不同标签定向选择
			if (bundle.containsKey("city_name"))
				this.cityName = bundle.getString("city_name");
			if (bundle.containsKey("area_name"))
				this.areaName = bundle.getString("area_name");
		}
		initViews();
		
		// 设置主显区域的默认选择内容
		setTabSelection(index);
	}
	
	private void initViews() {
		selectBack = (ImageView) findViewById(R.id.selectBack);
		select_city = (View) findViewById(R.id.selectCity);
		select_area = (View) findViewById(R.id.selectArea);
		
		selectTitle = (TextView) findViewById(R.id.selectTitle);
		selectTitle.setText(this.title);
		city_name = (TextView) findViewById(R.id.city_name);
		area_name = (TextView) findViewById(R.id.area_name);
		city_name.setText(cityName);
		area_name.setText(areaName);
		city_indicator = (ImageView) findViewById(R.id.city_indicator);
		area_indicator = (ImageView) findViewById(R.id.area_indicator);
		
		selectBack.setOnClickListener(this);
		select_city.setOnClickListener(this);
		select_area.setOnClickListener(this);
	}
	
	 /**
     * 根据传入的index参数来设置选中的tab页。
     * @param index
     * 		每个tab页对应的下标。1表示城市标签，2表示区域标签。
     */
    private void setTabSelection(int index) {
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // Only 1 and 2 are handled. Any other index hides both fragments, shows nothing and leaves
        // the selection flags as they were.
        switch (index) {
        case 1:
            // 当点击了城市标签时，改变指示图标
            // 如果cityListFragment为空，则创建一个并添加到界面上
            if (cityListFragment == null) {
            	cityListFragment = new CityListFragment();
                transaction.add(R.id.FragmentContent, cityListFragment);
            } else {
                // 如果cityListFragment不为空，则直接将它显示出来
                transaction.show(cityListFragment);
            }
            // button_up marks the open tab and button_down marks the other one.
            city_indicator.setImageResource(R.drawable.button_up);
            area_indicator.setImageResource(R.drawable.button_down);
        	// These flags make onClick finish the activity on a second tap of the same tab instead
        	// of switching.
        	this.city_selected = true;
        	this.area_selected = false;
            break;
        case 2:
            // 当点击了区域标签时，改变指示图标
            // 如果areaListFragment为空，则创建一个并添加到界面上
            if (areaListFragment == null) {
            	areaListFragment = new AreaListFragment();
                transaction.add(R.id.FragmentContent, areaListFragment);
            } else {
                // 如果areaListFragment不为空，则直接将它显示出来
                transaction.show(areaListFragment);
            }
            city_indicator.setImageResource(R.drawable.button_down);
            area_indicator.setImageResource(R.drawable.button_up);
        	this.city_selected = false;
        	this.area_selected = true;
            break;
        }
        // A commit is scheduled rather than run at once, so the shown fragment's view is built
        // after this method returns.
        transaction.commit();
    }
    
    /**
     * 将所有的Fragment都置为隐藏状态。
     * 
     * @param transaction
     *            用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (cityListFragment != null) {
            transaction.hide(cityListFragment);
        }
        if (areaListFragment != null) {
            transaction.hide(areaListFragment);
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectBack:
			finish();
			break;
		case R.id.selectCity:
			// Tapping the open tab finishes without calling setResult, so the caller gets
			// Android's default cancelled result.
			if (!city_selected) {
				setTabSelection(1);
			} else {
				finish();
			}
			break;
		case R.id.selectArea:
			if (!area_selected) {
				setTabSelection(2);
			} else {
				finish();
			}
			break;
		}
	}
}
