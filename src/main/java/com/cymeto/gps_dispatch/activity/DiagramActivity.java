package com.cymeto.gps_dispatch.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.diagramactivity.DiagramFragment;
import com.cymeto.gps_dispatch.activity.fragment.diagramactivity.LineFragment;
import com.cymeto.gps_dispatch.bean.Line;

/**
 * 线路图：先显示线路列表(LineFragment)，选中线路后显示该线路的站点与车辆(DiagramFragment)。
 * Both fragments are added once and shown or hidden, so DiagramFragment's view exists before
 * setLine is called. Its vehicle poll is stopped whenever the diagram is left.
 */
public class DiagramActivity extends FragmentActivity implements LineFragment.OnSelectLineListener {
    private static final String TAG_LINE = "line";
    private static final String TAG_DIAGRAM = "diagram";

    private LineFragment lineFragment;
    private DiagramFragment diagramFragment;
    private boolean showingDiagram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagram);
        findViewById(R.id.adg_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // After a re-creation the fragment manager has brought both back; the diagram has lost its
        // line, so the screen starts again from the line list.
        lineFragment = (LineFragment) fm.findFragmentByTag(TAG_LINE);
        diagramFragment = (DiagramFragment) fm.findFragmentByTag(TAG_DIAGRAM);
        if (lineFragment == null || diagramFragment == null) {
            lineFragment = LineFragment.newInstance();
            diagramFragment = DiagramFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.adg_fl_container, lineFragment, TAG_LINE)
                    .add(R.id.adg_fl_container, diagramFragment, TAG_DIAGRAM)
                    .hide(diagramFragment)
                    .commit();
        } else {
            fm.beginTransaction().show(lineFragment).hide(diagramFragment).commit();
        }
    }

    @Override
    public void onSelectLine(Line line) {
        showingDiagram = true;
        getSupportFragmentManager().beginTransaction().hide(lineFragment).show(diagramFragment).commit();
        diagramFragment.setLine(line);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * From the diagram back to the line list, from the list out of the screen.
     */
    private void goBack() {
        if (showingDiagram) {
            showingDiagram = false;
            diagramFragment.stopDrawTimer();
            getSupportFragmentManager().beginTransaction().hide(diagramFragment).show(lineFragment).commit();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (diagramFragment != null) {
            diagramFragment.stopDrawTimer();
        }
        super.onDestroy();
    }
}
