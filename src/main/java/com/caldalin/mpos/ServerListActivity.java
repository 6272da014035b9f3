/*
 * Shows servers found by a UDP broadcast search and hands one server address back to the caller.
 * onCreate binds an adapter to a shared list and starts a search through getServerInfo, and each
 * server reported to the listener is appended to that list. Tapping a row, or any arrival while
 * auto-close is on, puts the address in the "ServerUrl" extra with RESULT_OK and finishes. The
 * cancel button finishes with no result. The reload button spins and stays disabled during a
 * search until the list-form callback arrives.
 */
package com.caldalin.mpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caldalin.PADPOS.R;
import com.caldalin.mpos.DataModel.ServerModel;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivity extends Activity {
	private static final String TAG = ServerListActivity.class.getSimpleName();
	private static final String INTENTEXTRA_SERVERADDRESS = "ServerUrl";

	private ImageButton mReloadButton;
	private ImageButton mCancelButton;
	private ListView mServerListView;
	private ServerListAdpater mAdpater;
	private List<ServerModel> mServerList;
	private BroadcastServerUDP mServerUDP;
	private String mAddress;
	private Animation rotateAnimation;
	private ServerModel mSelectedServerModel;

	/**
	 * Set in onCreate from the launching intent's "isAutoClose" int extra. Only the value 1 turns
	 * it on, and 1 is also the default when the extra is absent.
	 */
	private boolean isAutoClose=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_list);
		this.findViews();
		this.setListeners();
		// The list is created once and shared with the adapter, so later clear() and add() calls
		// on it are what the list view shows after notifyDataSetChanged().
		if(mServerList==null){
			mServerList=new ArrayList<ServerModel>();
		}
		
		isAutoClose=(getIntent().getIntExtra("isAutoClose", 1)==1);
		
		mAdpater = new ServerListAdpater(this, mServerList);
		mServerListView.setAdapter(mAdpater);
		
		getServerInfo();

	}

	@Override
	protected void onDestroy() {
		// Stops the broadcast receiver so no server callbacks arrive after the activity is gone.
		if (mServerUDP != null) {
			mServerUDP.stopReceive();
			mServerUDP = null;
		}
		super.onDestroy();
	}

	private void findViews() {
		mReloadButton = findViewById(R.id.reloadButton);
		mCancelButton = findViewById(R.id.cancelButton);
		mServerListView = findViewById(R.id.serverListView);

		mServerListView.setDivider(null);

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotateAnimation.setInterpolator(new LinearInterpolator());

	}

	private void setListeners() {

		mReloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing in place keeps the adapter bound to the same list object, and
				// getServerInfo reuses the existing BroadcastServerUDP instance.
				if (mServerList != null) {
					mServerList.clear();
					mAdpater.notifyDataSetChanged();
					getServerInfo();
				}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		mServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list the adapter renders, so the tapped row's server
				// supplies the returned address.
				mSelectedServerModel = mServerList.get(position);
				mAddress = mSelectedServerModel.getServerAddress();
				setOKResult();
			}
		});

	}

	private void setOKResult() {
		Intent intent = new Intent();
		intent.putExtra(INTENTEXTRA_SERVERADDRESS, mAddress);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void getServerInfo() {
		showProgressLoading();

		// The receiver and its listener are built only on the first search; reloads call
		// getServerInfo() again on the same instance.
		if (mServerUDP == null) {
			mServerUDP = new BroadcastServerUDP();

			mServerUDP
					.setMessageListener(new BroadcastServerUDP.OnReceiveBroadcastMessageListener() {

						@Override
						public void onReceiveMessage(List<ServerModel> list) {
							// This callback only ends the loading state and ignores its argument,
							// because the single-server callback has already filled mServerList.
							showReloadButton();
						}

						@Override
						public void onReceiveMessage(ServerModel serverModel) {
							if (mServerList != null) {
								mServerList.add(serverModel);
								mAdpater.notifyDataSetChanged();
							}
							// mAddress tracks the most recent arrival even when auto-close is off;
							// a later row tap overwrites it.
							mAddress = serverModel.getServerAddress();
							
							// 设置是否自动关闭
							if(isAutoClose){
								setOKResult();
							}
						}
					});
		}
		mServerUDP.getServerInfo();
	}

	private void showProgressLoading() {
		mReloadButton.startAnimation(rotateAnimation);
		mReloadButton.setEnabled(false);
	}

	private void showReloadButton() {
		mReloadButton.clearAnimation();
		mReloadButton.setEnabled(true);
	}
}
