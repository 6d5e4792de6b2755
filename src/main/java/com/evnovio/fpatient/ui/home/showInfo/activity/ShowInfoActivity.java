/*
 * Shows a titled description, with a picture loaded from a URL, for one of three record types
 * passed as a Serializable extra: OrgInfo, ProInfo or NurseInfo. initViews builds the title,
 * picture address and text from whichever record is present, and setViews puts them on screen. The
 * share button forwards those same three stored values to ShareInfoActivity.
 */
package com.evnovio.fpatient.ui.home.showInfo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.NurseInfo;
import com.evnovio.fpatient.model.OrgInfo;
import com.evnovio.fpatient.model.ProjectInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.ui.common.ShareInfoActivity;

public class ShowInfoActivity extends Activity implements View.OnClickListener {
	
	private View info_goback;
	private View info_share;
	private TextView info_title;
	private TextView info_content;
	private NetworkImageView info_pic;
	private String title;
	private String content;
	private String picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_info);
		
		initViews();
	}
	
	private void initViews() {
		info_goback = (View) findViewById(R.id.info_goback);
		info_share = (View) findViewById(R.id.info_share);
		info_title = (TextView) findViewById(R.id.info_title);
		info_pic = (NetworkImageView) findViewById(R.id.info_pic);
		info_content = (TextView) findViewById(R.id.info_content);
		
		info_goback.setOnClickListener(this);
		info_share.setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				// The three keys are checked in turn and each one overwrites title, picture and
				// content. If several are present, NurseInfo wins over ProInfo, which wins over
				// OrgInfo.
				if (data.containsKey("OrgInfo")) {
					OrgInfo orginfo = (OrgInfo) data.getSerializable("OrgInfo");
					// The title is the record's name followed by 简介, so a name "A" gives "A简介".
					this.title = orginfo.getName() + "简介";
					this.picture = orginfo.getPicture();
					// The content has one labelled line per field, joined with newlines.
					this.content = "名称：" + orginfo.getName() + "\n"
								 + "级别：" + orginfo.getLevel() + "\n"
								 + "科室：" + orginfo.getOfficeorg();
				}
				
				if (data.containsKey("ProInfo")) {
					ProjectInfo proinfo = (ProjectInfo) data.getSerializable("ProInfo");
					this.title = proinfo.getName() + "简介";
					this.picture = proinfo.getPicture();
					this.content = "名称：" + proinfo.getName() + "\n"
								 + "摘要：" + proinfo.getInfo() + "\n"
								 + "描述：" + proinfo.getDes();
				}
				
				if (data.containsKey("NurseInfo")) {
					NurseInfo nurseinfo = (NurseInfo) data.getSerializable("NurseInfo");
					this.title = nurseinfo.getName() + "简介";
					this.picture = nurseinfo.getIcon();
					this.content = "姓名：" + nurseinfo.getName() + "\n"
								 + "性别：" + nurseinfo.getSex() + "\n"
								 + "年龄：" + nurseinfo.getOld() + "\n"
								 + "摘要：" + nurseinfo.getInfo() + "\n"
								 + "描述：" + nurseinfo.getDes() + "\n"
								 + "联系电话：" + nurseinfo.getTel();
				}
				
				// 设置界面控件的值
				setViews();
			}
		}
	}
	
	private void setViews() {
		this.info_title.setText(this.title);
		// The picture string is used directly as the image URL for the shared Volley image loader.
		this.info_pic.setImageUrl(this.picture, HttpManager.imageLoader);
		this.info_content.setText(this.content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_goback:
			finish();
			break;
		case R.id.info_share:
			// Share sends the text exactly as built for display, including its labels and
			// newlines.
			Intent intent = new Intent(this, ShareInfoActivity.class);
			Bundle data = new Bundle();
			data.putString("title", this.title);
			data.putString("content", this.content);
			data.putString("picture", this.picture);
			intent.putExtras(data);
			startActivity(intent);
			break;
		}
	}
	
}
