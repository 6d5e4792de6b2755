/*
 * Shows one friend's profile and lets the signed-in user call them, edit the remark kept about
 * them, or remove them as a friend. onCreate reads the friend's id and display extras from the
 * launching Intent, binds the views, then asks the server for the member record. setFriendInfo
 * fills the views and attaches the click handlers only once that reply arrives, so until then taps
 * do nothing. onClick routes each tap: the number places a call, the remark icon opens
 * RemarkEditActivity, and delete sends a removal request. On success that request also prunes the
 * friend from the cached nearby list and returns to HomeActivity.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.FriendInfo;
import com.evnovio.fpatient.model.MainBean;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.tools.CacheData;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendInfoActitity extends Activity implements OnClickListener{
	private NetworkImageView mFriendIcon;
	private TextView mFriendName;
	private TextView mFriendGender;
	private ImageView mDescribe;
	private String mNoteNameStr;
	private String mDescribeStr;
	private TextView mMobile_title;
	private TextView mMobile;
	private String mMobileStr;
	private ImageView mHeaderLeft;
	private Button mBtnDelete;

	/**
	 * Cache key for the nearby list, built in onCreate as "near" plus the signed-in user's id, so
	 * user 42 gives "near42"; delFriend reads and rewrites the cache under this key.
	 */
	String NEAR="";

	private int mDoctorId;//用户的ID
	private int mUserId;//好友的ID
	private int usertype;//用户类型

	private UserInfo friendData;

	private int myId;

	private String mPortrait;
	private String mRealNameStr;

	private FriendInfo friendInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_info);

		// The signed-in user's id: it is sent as userid when deleting, passed to
		// RemarkEditActivity, and makes the cache key specific to each user.
		myId = FPatientApplication.getUserInfo().getUserId();

		Intent i = getIntent();
		mDoctorId = i.getIntExtra("doctorid", -1);
		usertype = i.getIntExtra("usertype", -1);
		// The friend's id is taken from "userid", falls back to "memberid" when that extra is
		// absent, and becomes -1 when neither is present.
		mUserId = i.getIntExtra("userid", i.getIntExtra("memberid", -1));
		// The portrait, real name and mobile extras are replaced by the server's values once
		// setFriendInfo runs.
		mPortrait = i.getStringExtra("portrait");
		mRealNameStr = i.getStringExtra("realname");
		mNoteNameStr = i.getStringExtra("notename");
		mMobileStr = i.getStringExtra("mobile");

		NEAR = "near" + myId;

		initViews();
		// initViews must run first so the views exist when the reply handler fills them.
		loadFriendInfo();
	}
	private void loadFriendInfo() {
		String method = "get.member.information";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", mUserId);//"userid":用户ID
		
		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String rspsStr) {
				// Only the first record of the reply is used; a null record shows the empty-info
				// toast and leaves the views with their layout contents and no click handlers.
				MyResponse<UserInfo> response = GsonUtils.toResponse(rspsStr, UserInfo.class);
				UserInfo info = response.getTopData();
				if(info != null) {
					friendData = info;
					setFriendInfo(friendData);
				} else {
					ToastUtils.showToast(R.string.get_info_null);
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.get_info_failed);

			}
		});

	}

	private void initViews() {
		mHeaderLeft = (ImageView) findViewById(R.id.friend_back);
		mFriendIcon = (NetworkImageView) findViewById(R.id.friend_icon);
		mFriendName = (TextView) findViewById(R.id.friend_name);
		mFriendGender = (TextView) findViewById(R.id.friend_gender);
		mDescribe = (ImageView) findViewById(R.id.friend_remark_open);
		mMobile_title = (TextView) findViewById(R.id.friend_mobile_title);
		mMobile = (TextView) findViewById(R.id.friend_mobile);
		mBtnDelete = (Button) findViewById(R.id.friend_delete);

	}

	private void setFriendInfo(UserInfo friendData) {
		mPortrait = friendData.getIcon();
		mRealNameStr = friendData.getRealName();
		mMobileStr = friendData.getMobile();

		// The default avatar shows while loading and is reused on error; with a null or empty
		// portrait no image is requested at all.
		mFriendIcon.setDefaultImageResId(R.drawable.default_avatar_shadow);
		if(mPortrait != null && !mPortrait.isEmpty()) {
			mFriendIcon.setErrorImageResId(R.drawable.default_avatar_shadow);// 如果加载失败会显示的图片
			mFriendIcon.setImageUrl(mPortrait, HttpManager.imageLoader);
		}
		mFriendName.setText(mRealNameStr);
		// Gender 1 shows the male label; any other value, including 0 or an unknown code, shows
		// the female label.
		if (friendData.getGender()==1) {
			mFriendGender.setText(getText(R.string.male));
		}else {
			mFriendGender.setText(getText(R.string.famale));
		}

		// A public mobile is shown underlined and tapping it places a call; otherwise the number
		// is hidden and its title is greyed out.
		if (friendData.getIsopenmobile() == 1) {//是否公开手机号
			mMobile.setText(mMobileStr);
			/*添加下划线*/
			mMobile.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG );
			mMobile.setOnClickListener(this);
		} else {
			mMobile.setVisibility(View.GONE);
			mMobile_title.setTextColor(getResources().getColor(R.color.main_text_gray));
		}

		// Handlers are attached only here, after the member record has loaded, so the remark case
		// in onClick can read friendData.
		mHeaderLeft.setOnClickListener(this);
		mMobile.setOnClickListener(this);
		mDescribe.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.friend_back:
				finish();
				break;
			case R.id.friend_mobile:
				// The number is read back from the view rather than from mMobileStr, and an empty
				// view skips the call; ACTION_CALL dials at once and needs the call-phone
				// permission.
				String mobile = mMobile.getText().toString();
				if (mobile!=null && !mobile.isEmpty()) {
					Intent newCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
					startActivity(newCall);
				}
				break;
			case R.id.friend_remark_open:
				Intent edit = new Intent(FriendInfoActitity.this,RemarkEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userid", myId);
				bundle.putInt("friendId", mUserId);
				// The user type comes from the loaded record, not from the usertype extra.
				bundle.putInt("usertype", friendData.getUsertype());
				edit.putExtras(bundle);
				startActivity(edit);
				break;
			case R.id.friend_delete:
				delFriend();
				break;
			default:
				break;
		}
	}


	/**
	 * Asks the server to remove mUserId from myId's friends. The server's message is toasted
	 * whenever a record comes back; on state 1 the friend is dropped from the cached nearby list,
	 * the list is saved back, and the screen moves to HomeActivity and closes.
	 */
	private void delFriend() {
		String method = "set.member.delfriend";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", myId);
		params.put("friendid", mUserId);

		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String rspsStr) {
				MyResponse<RespRet> response = GsonUtils.toResponse(rspsStr, RespRet.class);
				RespRet info = response.getTopData();
				if (info == null) {
					ToastUtils.showToast(R.string.del_friend_error);
					return;
				}

				ToastUtils.showToast(info.getMsg());
				if(info.getState() == 1) {
					//好友删除成功后，直接刷新附近数据
					List<MainBean> nearData = (List) CacheData.readObject(NEAR);
					if (nearData != null){
						for (int i = 0; i<nearData.size(); i++){
							// Only entries of type 1 whose userId1 equals the removed friend's id
							// are taken out.
							if (nearData.get(i).type == 1 && nearData.get(i).userId1 == mUserId){//删除对象
								nearData.remove(i);
							}
						}

						//保存删除对象后的数据
						CacheData.saveObject(nearData,NEAR);
					}
					// HomeActivity is started before finish, so the user lands there rather than
					// on the screen that opened this one.
					Intent intent = new Intent(FriendInfoActitity.this,HomeActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}, new ErrorListener() {
			@Override
		    public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.del_friend_error);
			}
		});
	}
}
