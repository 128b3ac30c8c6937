/*
 * Holds server connection settings as plain strings plus a list of enterprise groups, and is
 * Serializable so the whole object, groups included, can be written out. Groups are added only
 * through addGroupItem, which creates the list on first use, and are looked up by group id in
 * getUnusual_info.
 */
package com.cymeto.gps_dispatch.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Server implements Serializable {
	private String http_address = null;
	private String tcp_port = null;
	private String tcp_ip = null;
	private String server_ip = null;
	private String server_name = null;
	private ArrayList<GroupItem> groupItems;

	/**
	 * 增加一个企业组
	 * 
	 * @param group_name
	 *            企业名称
	 * @param group_id
	 *            企业group_id
	 * @param welcome_url
	 *            企业首页地址
	 * @param use_help
	 *            帮助地址
	 * @return ArrayList<GroupItem>当前企业组信息对象
	 */
	public ArrayList<GroupItem> addGroupItem(String group_name, String group_id,
			String welcome_url, String unusual_info, String use_help) {
		// The list starts null, so the first call creates it; getUnusual_info likewise treats a
		// null list as no match.
		if (groupItems == null) {
			groupItems = new ArrayList<GroupItem>();
		}
		GroupItem groupItem = new GroupItem(group_name, group_id, welcome_url,unusual_info,
		         use_help);
		groupItems.add(groupItem);
		// Returns the live list rather than a copy, so changes made by the caller affect this
		// Server.
		return groupItems;
	}

	/**
	 * 根据企业号取企业信息
	 * 
	 * @param group_id
	 *            企业Id
	 * @return 返回企业信息
	 */
	public String getUnusual_info(String group_id) {
		if (groupItems != null) {
			for (GroupItem groupItem : groupItems) {
				// Scans in insertion order and returns the first match, so with duplicate ids the
				// earliest added group wins; a null argument matches nothing.
				if (groupItem.getGroup_id().equals(group_id)) {
					// Joins three fields with semicolons: unusual_info "X", welcome_url "W" and
					// use_help "H" give "X;W;H", and a null field appears as the text "null".
					return groupItem.getUnusual_info()+";"+groupItem.getWelcome_url()+";"+groupItem.getUse_help();
				}
			}
		}
		return null;
	}

	// 企业组对象
	private class GroupItem implements Serializable {
		private String group_name = null;
		private String group_id = null;
		private String welcome_url = null;
		private String unusual_info = null;
		private String use_help = null; 

		GroupItem(String group_name, String group_id, String welcome_url,String unusual_info,
				String use_help) {
			super();
			this.group_name = group_name;
			this.group_id = group_id;
			this.welcome_url = welcome_url;
			this.unusual_info = unusual_info;
			this.use_help =use_help;
		}

		

		public String getUse_help() {
			return use_help;
		}



		public String getUnusual_info() {
			return unusual_info;
		}



		public String getGroup_id() {
			return group_id;
		}

		public String getWelcome_url() {
			return welcome_url;
		}

	}

	public String getHttp_address() {
		return http_address;
	}

	public String getServer_ip() {
		return server_ip;
	}

	public String getServer_name() {
		return server_name;
	}

	public String getTcp_ip() {
		return tcp_ip;
	}

	public String getTcp_port() {
		return tcp_port;
	}

	public void setHttp_address(String http_address) {
		this.http_address = http_address;
	}

	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}

	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}

	public void setTcp_ip(String tcp_ip) {
		this.tcp_ip = tcp_ip;
	}

	public void setTcp_port(String tcp_port) {
		this.tcp_port = tcp_port;
	}
}
