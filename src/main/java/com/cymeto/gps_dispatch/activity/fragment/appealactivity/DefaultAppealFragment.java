/*
 * Landing fragment of the appeal screen, with two tappable text entries. A tap asks the host
 * Appeal1Activity to switch to page 1, the appeal record, or page 2, complaint handling. onCreate
 * also reads the current user's manager and bus flags. The other lifecycle callbacks only log.
 */
package com.cymeto.gps_dispatch.activity.fragment.appealactivity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.Appeal1Activity;

/**
 * 申诉界面的默认fragment
 */
public class DefaultAppealFragment extends Fragment implements View.OnClickListener{

    private Appeal1Activity activity;
    private TextView tv_appealrecord;
    private TextView tv_complainhandle;
    public static DefaultAppealFragment newInstance() {
        return new DefaultAppealFragment();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be Appeal1Activity; onCreate assigns the same field again.
        this.activity = (Appeal1Activity) getActivity();
        L.i("DefaultAppealFragment", "onAttach");
    }


    @Override
    public void onResume() {
        super.onResume();
        L.i("DefaultAppealFragment", "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        L.i("DefaultAppealFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        L.i("DefaultAppealFragment", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.i("DefaultAppealFragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        L.i("DefaultAppealFragment", "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        L.i("DefaultAppealFragment", "onDetach");
    }

    private App application;
    private boolean isManager;
    private boolean isBus;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Appeal1Activity) getActivity();
        application = App.get();
        // Role flags are read once from the current user when the fragment is created.
        isManager = application.getUser_2().isManager();
        isBus = application.getUser_2().isbus();
        L.i("PunishmentFragment", "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appealfragment, container, false);
        tv_appealrecord = ((TextView) view.findViewById(R.id.fda_tv_appealrecorde));
        tv_appealrecord.setOnClickListener(this);
        tv_complainhandle = ((TextView) view.findViewById(R.id.fda_tv_complainhandle));
        tv_complainhandle.setOnClickListener(this);
        if (application.getUser_2().getAllowOvertimeApprove() == 1) {

        }
        L.i("PunishmentFragment", "onCreateView");
        return view;
    }

    @Override
    public void onClick(View v) {
        // Taps on views other than the two entries are ignored.
        switch (v.getId()){
            //1点击跳转到申诉报表
            case R.id.fda_tv_appealrecorde:
                //跳转到申诉报表fragment
                activity.setCurrentPage(1);
                break;
            //2点击跳转到投诉处理界面
            case R.id.fda_tv_complainhandle:
                // Page 2 is the page number that ComplaintHandlingFragment checks before it shows
                // a JavaScript alert dialog.
                activity.setCurrentPage(2);
                break;
        }
    }
}
