// Stand-in for the Dahua DPSDK demo's group-tree TreeNode: a node of the device tree as the app
// builds it (type 0 root, 1 department, 2 device, 3 channel), with its text and code.
package com.dh.groupTree.bean;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String text;
    private final String value;
    private int type;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private DHDeviceInfo deviceInfo;
    private ChannelInfoExt channelInfo;

    public TreeNode(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public void addChildren(TreeNode child) {
        children.add(child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public DHDeviceInfo getDHDeviceInfo() {
        return deviceInfo;
    }

    public void setDHDeviceInfo(DHDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public ChannelInfoExt getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(ChannelInfoExt channelInfo) {
        this.channelInfo = channelInfo;
    }
}
