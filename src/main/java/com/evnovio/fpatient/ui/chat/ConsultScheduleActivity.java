/*
 * Displays a doctor's weekly consultation timetable as a grid of fourteen morning and afternoon
 * slots. onCreate reads the doctor id from the launching intent, binds the slot images, then
 * requests the "get.doctor.schedule" API. The response is parsed into WeeklySchedule records and
 * the top one is drawn, with slots marked 1 switched to the highlighted image. An empty result or
 * a request error only shows a toast.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.WeeklySchedule;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsultScheduleActivity extends Activity {

    private int doctorid;
    private ImageView mondayAm;
    private ImageView mondayPm;
    private ImageView tuesdayAm;
    private ImageView tuesdayPm;
    private ImageView wednesdayAm;
    private ImageView wednesdayPm;
    private ImageView thursdayAm;
    private ImageView thursdayPm;
    private ImageView fridayAm;
    private ImageView fridayPm;
    private ImageView saturdayAm;
    private ImageView saturdayPm;
    private ImageView sundayAm;
    private ImageView sundayPm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_schedule);

        // Falls back to -1 when the intent has no doctorid extra, and the value is sent unchanged
        // as the request parameter.
        doctorid = getIntent().getExtras().getInt("doctorid", -1);
        // initViews must run before loadData, because the response handler writes into the slot
        // fields.
        initViews();
        loadData();
    }

    /**
     * 初始化控件具体配置
     */
    private void initViews() {
        mondayAm = (ImageView) findViewById(R.id.monday_am);
        mondayPm = (ImageView) findViewById(R.id.monday_pm);
        tuesdayAm = (ImageView) findViewById(R.id.tuesday_am);
        tuesdayPm = (ImageView) findViewById(R.id.tuesday_pm);
        wednesdayAm = (ImageView) findViewById(R.id.wednesday_am);
        wednesdayPm = (ImageView) findViewById(R.id.wednesday_pm);
        thursdayAm = (ImageView) findViewById(R.id.thursday_am);
        thursdayPm = (ImageView) findViewById(R.id.thursday_pm);
        fridayAm = (ImageView) findViewById(R.id.friday_am);
        fridayPm = (ImageView) findViewById(R.id.friday_pm);
        saturdayAm = (ImageView) findViewById(R.id.saturday_am);
        saturdayPm = (ImageView) findViewById(R.id.saturday_pm);
        sundayAm = (ImageView) findViewById(R.id.sunday_am);
        sundayPm = (ImageView) findViewById(R.id.sunday_pm);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        String apiName = "get.doctor.schedule";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorid", doctorid);
        // The API name and the params map make up the whole request; the doctorid key carries the
        // id read in onCreate.
        HttpManager.getInstance(this).request(apiName, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MyResponse<WeeklySchedule> myresponse = GsonUtils.toResponse(response, WeeklySchedule.class);
                List<WeeklySchedule> schedules = myresponse.getData();
                // Starts as a fresh object so the check below has something to test when the list
                // is empty; it is replaced by getTopData only when at least one record came back.
                WeeklySchedule schedule = new WeeklySchedule();
                if (schedules!=null && schedules.size() >0){
                    schedule = myresponse.getTopData();
                } else {
                    ToastUtils.showToast(R.string.schedule_null);
                }
                // Drawing also requires a doctorid other than -1; with an empty list, this depends
                // on the value a new WeeklySchedule reports.
                if (schedule != null && schedule.getDoctorid() != -1) {
                    initScheduleData(schedule);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the Volley error message and leaves the grid unchanged.
                ToastUtils.showToast(error.getMessage());
            }
        });
    }

    /**
     * 初始化坐诊数据
     */
    private void initScheduleData(WeeklySchedule schedule) {
        // Each slot is a separate field. A value of 1 switches that slot's image, and any other
        // value leaves the layout's default. Highlights are never reset, so calling this again can
        // only add more.
        if (schedule.getMonday_AM() == 1)
            mondayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getMonday_PM() == 1)
            mondayPm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getTuesday_AM() == 1)
            tuesdayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getTuesday_PM() == 1)
            tuesdayPm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getWednesday_AM() == 1)
            wednesdayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getWednesday_PM() == 1)
            wednesdayPm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getThursday_AM() == 1)
            thursdayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getThursday_PM() == 1)
            thursdayPm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getFriday_AM() == 1)
            fridayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getFriday_PM() == 1)
            fridayPm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getSaturday_AM() == 1)
            saturdayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getSaturday_PM() == 1)
            saturdayPm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getSunday_AM() == 1)
            sundayAm.setImageResource(R.drawable.simile_btn_after);
        if (schedule.getSunday_PM() == 1)
            sundayPm.setImageResource(R.drawable.simile_btn_after);
    }

    /**
     * 返回事件
     *
     * @param view
     */
    public void consultBack(View view) {
        // Public with a single View parameter, which is the form Android needs for a layout
        // android:onClick handler.
        finish();
    }

}
