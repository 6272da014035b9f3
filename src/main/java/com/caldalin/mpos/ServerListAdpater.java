/*
 * Backs a list view with the caller's server list, held by reference rather than copied, so rows
 * reflect that list's contents whenever the view asks again.
 */
package com.caldalin.mpos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldalin.PADPOS.R;
import com.caldalin.mpos.DataModel.ServerModel;

import java.util.List;

/**
 * Shows each server of the list as its name over its address.
 */
public class ServerListAdpater extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<ServerModel> mServerList;

	public ServerListAdpater(Context context, List<ServerModel> serverList) {
		mInflater = LayoutInflater.from(context);
		mServerList = serverList;
	}

	@Override
	public int getCount() {
		return mServerList.size();
	}

	@Override
	public Object getItem(int position) {
		return mServerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is cleared or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is passed in; a reused row has both texts
		// overwritten.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_server_list_item, parent, false);
		}
		ServerModel serverModel = mServerList.get(position);
		((TextView) convertView.findViewById(R.id.tv_server_name)).setText(serverModel.getServerName());
		((TextView) convertView.findViewById(R.id.tv_server_address)).setText(serverModel.getServerAddress());
		return convertView;
	}
}
