/*
 * Shows a tree of groups and cars as a flat, indented ListView by keeping a visible row list,
 * mShowNodes, built from the node map and roots held by App. Tapping a row expands it by inserting
 * its direct children right after it, or collapses it by removing every visible descendant.
 * findNode uses findParent to collect a target's ancestors, expands them from the top down,
 * selects the target, and saves the visible list back to App, which the constructor reuses when
 * App's list is non-empty. Check boxes push a selection down a subtree, and getSelectedNode
 * gathers selected car nodes, reaching into collapsed groups through forSelected.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.C;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class StructureAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Node lookup by id; child ids, parent ids and group ids stored in a CarNode are all resolved
     * through this map.
     */
    private Map<Integer, CarNode> allNodes;
    /**
     * Rows in display order; every position argument in this class indexes into this list.
     */
    private List<CarNode> mShowNodes;
    private App application;
    private List<CarNode> rootNodes;
    private boolean isCamera;
    private CameraListener mListener;

    /*供应标记之用*/
    private List<CarNode> initNodes = new ArrayList<CarNode>();
    /*保存现在树的父节点*/
    private Stack<CarNode> parents = new Stack<CarNode>();

    /**
     * isCamera switches rows to camera mode, where check boxes are hidden and listener receives
     * camera icon taps; item clicks on listview toggle the tapped row.
     */
    public StructureAdapter(Context context, ListView listview, boolean isCamera, CameraListener listener) throws IllegalAccessException {
        mInflater = LayoutInflater.from(context);
        this.isCamera = isCamera;
        mListener = listener;
        application = App.get();
        allNodes = application.getTreeMap();
        rootNodes = application.getRoots();
        /*第一次直接将顶级的数据显示出来*/
        if (application.getShowNodes().size() == 0) {
            initShowNodes();
        } else {
            mShowNodes = application.getShowNodes();
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                expandOrCollapse(position);
            }
        });
    }

    public StructureAdapter(Context context, ListView listview) throws IllegalAccessException {
        // Tree mode with check boxes and no camera callback.
        this(context, listview, false, null);
    }

    public List<CarNode> getmShowNodes() {
        return mShowNodes;
    }

    /**
     * If TreeMapAllParams is non-empty, the list shows each root followed by its direct children.
     * Otherwise it shows every node in allNodes, in map iteration order. findNode treats an empty
     * mShowNodes as "not built yet".
     */
    public void initShowNodes() {
        mShowNodes = new ArrayList<CarNode>();
        if (application.getTreeMapAllParams() != null && application.getTreeMapAllParams().size() > 0) {
            //获取所有根节点及其直接子节点
            for (CarNode root : rootNodes) {
                initNodes.add(root);
                for (int id : root.getChildren()) {
                    initNodes.add(allNodes.get(id));
                }
            }
            if (mShowNodes.size() == 0)
                mShowNodes.addAll(initNodes);
        } else {
            for (Map.Entry<Integer, CarNode> entry : allNodes.entrySet()) {
                mShowNodes.add(entry.getValue());
            }
        }
    }

    /**
     * Expands every ancestor of target and marks target selected. Then saves the visible list to
     * App and returns target's row index. Returns -1 if target is not visible.
     */
    public int findNode(CarNode target) {

        /*防止有必要数据未被加载到内存中*/
        if (mShowNodes == null || mShowNodes.size() == 0) {
            initShowNodes();
        }
        /*清除历史痕迹*/
        parents.clear();

        //获取除根节点之外的所有父节点数据
        findParent(target);

        // The size is read once because each pop shrinks the stack. findParent pushes the nearest
        // parent first, so pops run from the level-1 ancestor down: for a target under P (level 2)
        // under G (level 1), G is expanded first, which makes P a visible row, and then P is
        // expanded, which makes the target visible.
        int size = parents.size();
        int j;
        /*将所有的父节点展开*/
        for (int i = 0; i < size; i++) {
            CarNode temp = parents.pop();
            // A null entry means a parent id missing from allNodes, as for a root. It is skipped.
            if (temp == null) {
                continue;
            }
            j = 0;
            for (CarNode node : mShowNodes) {
                if (temp.getId() == node.getId()) {
                    if (!node.isExpand()) {
                        // The break right after this call matters: expanding inserts rows into
                        // mShowNodes, and advancing the for-each iterator after that would throw
                        // ConcurrentModificationException.
                        expandOrCollapse(j);
                    }
                    break;
                }
                j++;
            }
        }

        /*显示到节点*/
        j = -1;
        // isfind tells "found at the last row" from "not found", because j ends at size - 1 in
        // both cases.
        boolean isfind = false;
        for (CarNode ToNode : mShowNodes) {
            j++;
            if (ToNode.getId() == target.getId()) {
                isfind = true;
                ToNode.setSelect(true);
                break;
            }
        }

        /*保存选择值*/
        application.setShowNodes(mShowNodes);

        /*未查找*/
        if (!isfind) {
            j = -1;
        }
        return j;
    }

    /*递归查找父节点*/
    public void findParent(CarNode target) {
        // Pushes the direct parent first and recurses until it reaches a level-1 node or a parent
        // id missing from allNodes (null is pushed then), so the stack holds ancestors from
        // nearest at the bottom to outermost at the top.
        CarNode node = allNodes.get(target.getParent());  //拿到他的父节点
        parents.push(node);
        if (node != null && node.getLevel() > 1) {
            findParent(node);
        }
    }

    /* 展开或折叠指定位置的节点：展开时将其直接子节点插入到它后面，
     * temp 记录已插入的子节点个数；折叠时移除所有已显示的子孙节点
     */
    private void expandOrCollapse(int position) {
        CarNode cart = mShowNodes.get(position);
        if (cart != null) {
            if (cart.getChildren().size() == 0) {
                return;
            } else {
                cart.setExpand(!cart.isExpand());
                if (cart.isExpand()) {
                    int temp = 0;
                    for (int id : cart.getChildren()) {
                        // Expanding a selected group carries the selection onto its children as
                        // they become rows.
                        if (cart.isSelect()) {
                            allNodes.get(id).setSelect(true);
                        }
                        // temp++ keeps the children in getChildren order: a row at position 4 with
                        // children a, b, c puts them at rows 5, 6 and 7.
                        mShowNodes.add(position + 1 + temp++, allNodes.get(id));
                    }
                } else {
                    List<Integer> temporary = new ArrayList<Integer>();
                    // temporary gets every visible descendant: each direct child, plus the
                    // descendants of any child that is itself expanded.
                    collect(temporary, cart);
                    if (temporary.size() > 0) {
                        for (int in : temporary) {
                            // Descendants are also marked collapsed, so expanding cart again shows
                            // only its direct children, which matches what the expand branch
                            // inserts.
                            allNodes.get(in).setExpand(false);
                            mShowNodes.remove(allNodes.get(in));
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    // 汇总将要删除的子节点，未展开的子树没有被添加到List，因此跳过。
    public ArrayList<Integer> collect(List<Integer> temporary, CarNode cart) {
        for (int id : cart.getChildren()) {
            CarNode child = allNodes.get(id);
            temporary.add(id);
            if (child.getChildren().size() > 0 && child.isExpand()) {
                collect(temporary, child);
            }
        }
        // The same list that was passed in is returned, cast to ArrayList, so a caller must pass
        // an ArrayList.
        return (ArrayList<Integer>) temporary;
    }

    // 获取选中的节点信息
    public ArrayList<CarNode> getSelectedNode() {
        ArrayList<CarNode> temp = new ArrayList<CarNode>();
        String strId = "";
        // Only visible rows are scanned, and a car is recognised by its id's decimal text starting
        // with C.CAR_FLAG. A selected car row is added directly. A selected collapsed group adds
        // every car below it through forSelected. A selected expanded group adds nothing itself,
        // because its children are visible rows and are checked on their own.
        for (CarNode node : mShowNodes) {
            if (node.isSelect()) {
                strId = String.valueOf(node.getId());
                if (strId.startsWith(C.CAR_FLAG)) {
                    temp.add(node);
                } else if (!node.isExpand()) {   //节点未展开时，其下的车辆不在显示列表中，需递归取出
                    forSelected(node, temp);
                }
            }
        }
        return temp;
    }

    // 递归输出
    public void forSelected(CarNode parent, List<CarNode> temp) {
        String id = "";
        // Walks the whole subtree whatever its expand state, adding each car-prefixed child and
        // recursing into the others; a non-car node with no children adds nothing.
        if (parent.getChildren().size() != 0) {
            for (int i = 0; i < parent.getChildren().size(); i++) {
                id = String.valueOf(parent.getChildren().get(i));
                if (id.startsWith(C.CAR_FLAG)) {
                    temp.add(allNodes.get(parent.getChildren().get(i)));
                } else {
                    forSelected(allNodes.get(parent.getChildren().get(i)), temp);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mShowNodes.size();
    }

    @Override
    public CarNode getItem(int position) {
        return mShowNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CarNode node = getItem(position);
        ViewHolder viewholder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_structure_item, parent, false);
            viewholder = new ViewHolder();
            viewholder.mark = (ImageView) convertView.findViewById(R.id.ti_iv_icon); // 车辆或节点标志符号
            viewholder.label = (TextView) convertView.findViewById(R.id.ti_tv_lable); // 节点文本信息
            viewholder.check = (CheckBox) convertView.findViewById(R.id.ti_cb_check); // 节点选择框
            viewholder.iv_camera = (ImageView) convertView.findViewById(R.id.iv_camera);  //摄像头图标
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // In camera mode only nodes with a non-empty video terminal show the camera icon; its
        // listener captures this bind's node and is replaced when a recycled row is bound again.
        if (isCamera) {
            viewholder.check.setVisibility(View.GONE);
            if (TextUtils.isEmpty(node.getVideo_terminal())) {
                viewholder.iv_camera.setVisibility(View.GONE);
            } else {
                viewholder.iv_camera.setVisibility(View.VISIBLE);
                viewholder.iv_camera.setImageResource(R.drawable.camera2);
                viewholder.iv_camera.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onCamearClicked(node);
                    }
                });
            }
        } else {
            viewholder.check.setVisibility(View.VISIBLE);
            viewholder.iv_camera.setVisibility(View.GONE);
        }

        int offset;
        // Indent is level * 40 + 20 pixels, e.g. 100 for level 2; level 0 gets 20, the same as the
        // formula gives.
        if (node.getLevel() == 0) {
            offset = 20;
        } else {
            offset = node.getLevel() * 40 + 20;
        }
        convertView.setPadding(offset, 20, 20, 20);

        if (String.valueOf(node.getId()).startsWith(C.CAR_FLAG)) {
            viewholder.mark.setImageResource(R.drawable.car);
        } else {
            if (node.isExpand()) {
                viewholder.mark.setImageResource(R.drawable.shrink);
            } else {
                viewholder.mark.setImageResource(R.drawable.extend);
            }
        }
        viewholder.label.setText(node.getSelf_code());
        // A new listener is made on every bind, so it holds the row position of this bind.
        viewholder.check.setOnClickListener(new SelectOnClick(position));

        /*该节点是选中状态，或其父节点已选择的话，则显示选中状态*/
        CarNode parentNode = allNodes.get(node.getGroup_id());
        // The parent is looked up by group id, not by getParent, and a row also shows as checked
        // when that group node is selected, even if the row itself is not.
        if (node.isSelect() || (parentNode != null && parentNode.isSelect())) {
            viewholder.check.setChecked(true);
        } else {
            viewholder.check.setChecked(false);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView mark; // 展开标志
        TextView label; // 节点标签
        CheckBox check; // 选择框
        ImageView iv_camera;
    }

    public interface CameraListener {
        void onCamearClicked(CarNode node);
    }

    private class SelectOnClick implements View.OnClickListener {

        /**
         * Row position captured at bind time; onClick advances it while it walks the rows below.
         */
        private int flag;

        public SelectOnClick(int id) {
            flag = id;
        }

        @Override
        public void onClick(View v) {
            CarNode tempCart = mShowNodes.get(flag);
            tempCart.setSelect(!tempCart.isSelect());

            if (tempCart.getChildren().size() != 0) {
                /*当节点展开时，处理节点下的子集 , 展开则逐级处理， 未展开则直接将展开也一并处理(在处理需要显示也一并处理了即可)*/
                if (tempCart.isExpand()) {
                    // For an expanded node, its visible descendants are exactly the following rows
                    // with a greater level. For example, a level-1 group at row 3 with level-2
                    // rows at 4 to 6 and a level-1 row at 7 copies the new selection to rows 4 to
                    // 6 and stops at row 7.
                    while (flag + 1 < mShowNodes.size()) {
                        CarNode node = mShowNodes.get(flag + 1);
                        if (node.getLevel() > tempCart.getLevel()) {
                            node.setSelect(tempCart.isSelect());
                            flag++;
                        } else {
                            break;
                        }
                    }
                } else {
                    // A collapsed group is expanded here and its direct children are inserted
                    // after it carrying the group's new selection, the same placement
                    // expandOrCollapse uses.
                    tempCart.setExpand(true);
                    CarNode node;
                    int j = 0;
                    while (j < tempCart.getChildren().size()) {
                        node = allNodes.get(tempCart.getChildren().get(j));
                        node.setSelect(tempCart.isSelect());
                        // Adding at index size is the same as appending, so both branches put
                        // child j at row flag + 1 + j.
                        if (flag + 1 + j == mShowNodes.size()) {
                            mShowNodes.add(node);
                        } else {
                            mShowNodes.add(flag + 1 + j, node);
                        }
                        j++;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
