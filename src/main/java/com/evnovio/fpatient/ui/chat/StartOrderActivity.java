/*
 * Collects an appointment request (patient name, sex, age, date, mobile and free-text details) and
 * sends it for the doctor passed in the Intent. Name and mobile are edited in EditActivity,
 * started for a result with request codes 1 and 3 and written back in onActivityResult. Age comes
 * from a 1 to 120 NumberPicker dialog and the date from a DatePickerDialog, both built once in
 * initWindows. sendOrder reads every field straight from the views, plus the sex code kept by the
 * radio-button listener, and closes the screen only when the server reports state 1.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.NumberPicker.OnScrollListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StartOrderActivity extends Activity implements OnClickListener,OnCheckedChangeListener,Formatter,
		OnScrollListener {
	private ImageView order_back;
	private TextView sendOrder;
	private TextView order_time,order_name,order_mobile,order_age;
	private EditText order_details;
	private RelativeLayout re_order_time,re_order_name,re_order_age,re_order_mobile;
	private RadioButton choose_male,choose_famale;
	private static final String TAG = StartOrderActivity.class.getSimpleName();

	private AlertDialog alertDialog_Age;
	private View numberpickerView;
	private NumberPicker numberPicker;

	private DatePickerDialog datePicker_Time;
	/**
	 * Today's date, read in initViews; it seeds the date label and the date picker, and choosing a
	 * date does not update these fields.
	 */
	private int year;
	private int monthOfYear;
	private int dayOfMonth;

	/**
	 * Ids from the launching Intent, -1 when absent, sent unchanged as userid and doctorid.
	 */
	private int userid;
	private int doctorid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_order);

		Bundle b = getIntent().getExtras();
		userid = b.getInt("userid",-1);
		doctorid = b.getInt("doctorid",-1);

		initViews();
		// initViews must run first: the date picker is seeded with the date it reads, and the age
		// dialog writes into order_age, which it binds.
		initWindows();
	}
	private void initViews() {
		Calendar calender = Calendar.getInstance();
		year = calender.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1 when formatting: month 2 (March) with day 5
		// is shown as "-3-5", without zero padding.
		monthOfYear = calender.get(Calendar.MONTH);
		dayOfMonth = calender.get(Calendar.DAY_OF_MONTH);
		order_back = (ImageView) findViewById(R.id.order_back);
		sendOrder = (TextView) findViewById(R.id.sendOrder);
		order_time = (TextView) findViewById(R.id.order_time);
		order_time.setText(new StringBuilder(year + "")
				.append("-").append(monthOfYear + 1).append("-").append(dayOfMonth).toString());

		order_name = (TextView) findViewById(R.id.order_name);
		choose_male = (RadioButton) findViewById(R.id.choose_male);
		choose_famale = (RadioButton) findViewById(R.id.choose_famale);
		order_mobile = (TextView) findViewById(R.id.order_mobile);
		order_details = (EditText) findViewById(R.id.order_details);

		re_order_time = (RelativeLayout) findViewById(R.id.re_order_time);
		re_order_name = (RelativeLayout) findViewById(R.id.re_order_name);
		re_order_age = (RelativeLayout) findViewById(R.id.re_order_age);
		re_order_mobile = (RelativeLayout) findViewById(R.id.re_order_mobile);

		order_age = (TextView) findViewById(R.id.order_age);

		order_back.setOnClickListener(this);
		sendOrder.setOnClickListener(this);
		choose_male.setOnCheckedChangeListener(this);
		choose_famale.setOnCheckedChangeListener(this);
		re_order_time.setOnClickListener(this);
		re_order_name.setOnClickListener(this);
		re_order_age.setOnClickListener(this);
		re_order_mobile.setOnClickListener(this);

	}
	private void initWindows() {
		numberpickerView = getLayoutInflater().inflate(R.layout.dialog_numberpicker, null);
		numberPicker = (NumberPicker) numberpickerView.findViewById(R.id.NumberPicker1);
		// The activity is its own formatter, so the picker shows each value through format.
		numberPicker.setFormatter(this);
		numberPicker.setOnScrollListener(this);

		//设置最大最小值
		numberPicker.setMaxValue(120);
		// The range 1 to 120 matches the range format accepts, so every selectable value shows as
		// its plain number; the picker starts at 30.
		numberPicker.setMinValue(1);
		//设置默认值
		numberPicker.setValue(30);

		alertDialog_Age = new AlertDialog.Builder(this)
				.setTitle(R.string.select_age).setView(numberpickerView)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmed value goes through the same format as the picker, so the
						// label gets its plain decimal string, e.g. 30 gives "30".
						String age = format(numberPicker.getValue());
						order_age.setText(age);
					}
				}).create();

		// The listener's parameters shadow the fields of the same names, so a chosen date changes
		// only the label, formatted as in initViews with the month shifted by one.
		datePicker_Time = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String time = new StringBuilder().append(year).append("-").append(monthOfYear +1)
						.append("-").append(dayOfMonth).toString();
				order_time.setText(time);
			}
		}, year, monthOfYear, dayOfMonth);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.order_back:
				finish();
				break;
			case R.id.sendOrder:
				sendOrder();//发送预约
				break;
			case R.id.re_order_time:
				datePicker_Time.show();
				break;
			case R.id.re_order_name:
				String name = order_name.getText().toString();
				// Request code 1 marks the name; onActivityResult switches on the same codes, and
				// the current text is passed in as the starting value.
				openEdit(1,1,name,"姓名",InputType.TYPE_CLASS_TEXT);
				break;
			case R.id.re_order_age:
				alertDialog_Age.show();
				break;
			case R.id.re_order_mobile:
				String mobile = order_mobile.getText().toString();
				// Request code 3 marks the mobile, and the phone input type is passed so the
				// editor offers a phone keyboard.
				openEdit(3,1,mobile,"手机号码",InputType.TYPE_CLASS_PHONE);
				break;
			default:
				break;
		}
	}

	/**
	 * 跳转至修改页面
	 */
	private void openEdit(int requestCode ,int lines, String value, String title,int type) {
		// Line count, starting value, title and input type go to EditActivity under these keys;
		// the request code comes back to onActivityResult so it knows which field to fill.
		Intent intent = new Intent(this,EditActivity.class);
		Bundle b = new Bundle();
		b.putInt("editlines", lines);
		b.putString("value", value);
		b.putString("title", title);
		b.putInt("type",type);
		intent.putExtras(b);
		startActivityForResult(intent, requestCode);
	}


	/**
	 * mNewValue is reset for each result, so a result that is not RESULT_OK or carries no extras
	 * leaves the field unchanged, as an empty value does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mNewValue = "";
		if(resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			if(bundle != null) {
				mNewValue = bundle.getString("newValue", "");
			}
		}
		// Only codes 1 and 3 are handled; any other code leaves every field unchanged.
		switch (requestCode) {
			case 1://名称
				if (!mNewValue.equals("")) {
					order_name.setText(mNewValue);
				}
				break;
			case 3://手机号码
				if (!mNewValue.equals("")) {
					order_mobile.setText(mNewValue);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String mNewValue = ""; //新值

	// 发送预约
	private int sex=0;
	/**
	 * Every field is sent as its displayed text: the age is the label text, which stays the
	 * layout's text until the dialog is confirmed, and the date is the year-month-day label. Sex
	 * is 1 for male and 0 otherwise, starting at 0 before either button is checked.
	 */
	private void sendOrder() {
		String uname = order_name.getText().toString();
		String old = order_age.getText().toString();
		String times = order_time.getText().toString();
		String tel = order_mobile.getText().toString();
		String notes = order_details.getText().toString();

		String mMethod = "set.member.appointment";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userid);
		params.put("doctorid", doctorid);
		params.put("uname", uname);
		params.put("sex", sex);
		params.put("old", old);
		params.put("times", times);
		params.put("tel", tel);
		params.put("notes", notes);

		HttpManager.getInstance(this).request(mMethod, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String rspsStr) {
				MyResponse<RespRet> response = GsonUtils.toResponse(rspsStr, RespRet.class);
				RespRet ret = response.getTopData();
				// Only state 1 shows the server's message and closes the screen; a missing record
				// or any other state shows a fixed failure toast and keeps the form for another
				// try.
				if(ret != null && ret.getState() == 1) {
					ToastUtils.showToast(ret.getMsg());
					finish();
				} else {
					ToastUtils.showToast("预约失败。");
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG,  "=====> error: " + error.getMessage());
				ToastUtils.showToast(R.string.save_failed);

			}
		});
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.choose_male:
				// Only the checked event sets the code, so the uncheck event from the other button
				// does not undo it.
				if (isChecked) {
					sex=1;
				}
				break;
			case R.id.choose_famale:
				if (isChecked) {
					sex=0;
				}
				break;
			default:
				break;
		}
	}
	@Override
	public String format(int value) {
		// Values outside 1 to 120 give null; the picker's own range keeps such values from
		// reaching this method through the picker or the confirm button.
		String tmpStr = null;
		if (value <= 120 && value > 0) {
			tmpStr = String.valueOf(value);
		}
		return tmpStr;
	}
	/**
	 * Nothing happens on scroll state changes; the value is read only when the age dialog is
	 * confirmed.
	 */
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
	}

}
