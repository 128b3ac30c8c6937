/*
 * Picker screen that lists groups from the app's vehicle tree through GroupFilterAdapter and
 * narrows them on every edit of the query field. A tap returns the chosen group's id and self code
 * to the caller with RESULT_OK. The matching is done by the adapter's filter; this activity only
 * feeds it the query text and reads back the tapped item.
 */
package com.cymeto.gps_dispatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.GroupFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.H;

/**
 * 车辆组选择：按输入的关键字在车辆树的分组节点(id以C.GROUP_FLAG开头)中过滤，点选后返回
 * "group_id"(分组节点id)和"msg"(分组名称)。Cancel returns RESULT_CANCELED.
 */
public class GroupPickActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @BindView(R.id.ac_et_query)
    EditText et;
    @BindView(R.id.ac_ll_his)
    LinearLayout ll_container;
    @BindView(R.id.ac_lsv_items)
    ListView lsv;

    private GroupFilterAdapter adapter;

    @OnClick(R.id.ac_tv_cancel)
    void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_pick);
        // Binding must follow setContentView so the annotated views can be found.
        ButterKnife.bind(this);
        final App app = App.get();
        // Groups keep no pick history, so the history row stays hidden.
        ll_container.setVisibility(View.GONE);
        et.setHint("请输入车辆组关键字...");
        adapter = new GroupFilterAdapter(this, R.layout.item, app.getTreeMap());
        lsv.setAdapter(adapter);
        lsv.setOnItemClickListener(this);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter has no filter when the vehicle tree is empty.
                if (adapter.getFilter() != null) {
                    // Each edit runs the filter with the whole current text, not only the change.
                    adapter.getFilter().filter(s.toString());
                } else {
                    // Every further edit shows this toast again while the tree stays empty.
                    app.popToast(GroupPickActivity.this, "车辆组为空,请刷新车辆列表!");
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CarNode group = adapter.getItem(position);
        // A null item is ignored and the screen stays open.
        if (group == null) {
            return;
        }
        // The keyboard is closed before finishing so it does not stay up over the caller.
        H.closeInputMethod(this, view.getRootView());
        // The id goes back as a string whatever its type on CarNode, and msg carries getSelf_code.
        setResult(RESULT_OK, new Intent()
                .putExtra("group_id", String.valueOf(group.getId()))
                .putExtra("msg", group.getSelf_code()));
        finish();
    }
}
