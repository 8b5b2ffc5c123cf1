/*
 * Lets the user find and pick a Bluetooth scale. onStart registers one receiver for discovery and
 * connection broadcasts. The search button clears the list, adds the bonded devices and starts
 * discovery, and the receiver appends new unbonded devices as they are found. Tapping an entry
 * asks for confirmation, stores the address at the end of the entry and a scale flag chosen from
 * the device name, then connects on a background thread. A success broadcast closes the screen,
 * while a disconnect broadcast shows an error and resets the connection.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.util.BluetoothMsg;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SearchDeviceActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private Button btserch;
	private BluetoothAdapter blueadapter = null;
	/**
	 * This one instance is registered three times in onStart with different filters, and the
	 * single unregisterReceiver call in onDestroy removes all of them.
	 */
	private DeviceReceiver mydevice = new DeviceReceiver();// 创建广播接收者，接收蓝牙发现广播后，存入队列里面
	private ListView deviceListview;// 显示设备列表
	/**
	 * Each entry is a device name, a newline and its address, or else a placeholder message.
	 * onItemClick takes the address from the last 17 characters.
	 */
	private List<String> deviceList = new ArrayList<String>();// 数据列表
	private ArrayAdapter<String> adapter;
	/**
	 * Prevents registering twice, because onStart runs every time the activity becomes visible
	 * while onDestroy unregisters only once.
	 */
	private boolean hasregister = false;
	/**
	 * Holds the tapped entry so the dialog's connect handler can read it after the tap.
	 */
	private String msg;
	private ProgressDialog mPD_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_finddevice);
		initTitle();
		setView();
		// 判断蓝牙设备是否存在，不存在则提示该设备不支持蓝牙
		setBluetooth();
	}

	private void initTitle() {
		TextView title_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView title_title = (TextView) findViewById(R.id.top_title);
		title_title.setText("连接蓝牙电子秤");
		title_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	// 所有界面元素的定义
	private void setView() {
		deviceListview = (ListView) findViewById(R.id.devicelist);
		adapter = new ArrayAdapter<String>(SearchDeviceActivity.this,
				android.R.layout.simple_list_item_1, deviceList);
		deviceListview.setAdapter(adapter);
		deviceListview.setOnItemClickListener(this);
		// 搜索蓝牙设备
		btserch = (Button) findViewById(R.id.start_seach);
		btserch.setOnClickListener(new ClinckMonitor());
	}

	@Override
	protected void onStart() {
		if (!hasregister) {
			hasregister = true;
			// 通过IntentFilter过滤action实现对蓝牙的扫描的监听
			IntentFilter discoveryFilter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			IntentFilter discoveryFilter2 = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			IntentFilter connFilter = new IntentFilter(
					BluetoothUtil.BLUETOOTH_SUC);
			// Both connection-result actions share one filter, so the same receiver also hears the
			// outcome of a connection started from this screen.
			connFilter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
			// 注册广播
			this.registerReceiver(mydevice, discoveryFilter);
			this.registerReceiver(mydevice, discoveryFilter2);
			this.registerReceiver(mydevice, connFilter);
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Discovery runs on the shared adapter, so it is cancelled here rather than left running
		// after the screen is gone.
		if (blueadapter != null && blueadapter.isDiscovering())// 判断设备是否搜索完成
			blueadapter.cancelDiscovery();
		if (hasregister) {
			hasregister = false;
			this.unregisterReceiver(mydevice);
		}
		if (mPD_dialog != null && mPD_dialog.isShowing()) {
			mPD_dialog.dismiss();
		}
		super.onDestroy();
	}

	private void setBluetooth() {
		// 得到蓝牙设备实例
		blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter != null) {// 判断设备是否支持蓝牙
			// When Bluetooth is off, this asks to enable it (request code 1), asks for 200 seconds
			// of discoverability, and also calls enable() directly.
			if (!blueadapter.isEnabled()) {// 判断是否开启蓝牙
				// 弹出对话框提示用户是后打开
				Intent enabler = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enabler, 1);
				// 请求设备可被发现，并强行打开蓝牙
				Intent enablerable = new Intent(
						BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

				enablerable.putExtra(
						BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 200);
				startActivity(enablerable);
				blueadapter.enable();
			}
		} else {
			// 得到的蓝牙服务器BluetoothAdapter为空，该设备不支持蓝牙
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);// 创建对话框
			dialog.setTitle("没有蓝牙设备");
			dialog.setMessage("你的设备不支持蓝牙,请改变装置");
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			dialog.show();
		}
	}

	/**
	 * Does nothing when the device has no Bluetooth adapter, leaving the list as it is.
	 */
	private void findAvalibleDevice() {
		if (blueadapter == null) {
			return;
		}
		Set<BluetoothDevice> device = blueadapter.getBondedDevices();// 得到已经配对过的设备

		// Clears the list here only while discovery is running. The search button clears it itself
		// before calling this method.
		if (blueadapter != null && blueadapter.isDiscovering()) {
			deviceList.clear();
			adapter.notifyDataSetChanged();
		}

		// With no bonded devices a placeholder row is added instead. It is shorter than 17
		// characters, so tapping it ends at the length check in the connect handler.
		if (device.size() > 0) {// 存在已经配对过的蓝牙设备
			for (Iterator<BluetoothDevice> it = device.iterator(); it.hasNext();) {
				BluetoothDevice btd = it.next();
				// 蓝牙设备的名称和地址
				deviceList.add(btd.getName() + '\n' + btd.getAddress());
				adapter.notifyDataSetChanged();
			}
		} else {// 不存在已经配对过的蓝牙设备
			deviceList.add("不存在已经配对过的蓝牙设备");
			adapter.notifyDataSetChanged();
			CustomToast.showToast(this, "没有可配对的蓝牙设备");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the bonded devices are listed. Only when request code is 1 and data is
		// returned is package_weight1 checked: if it is empty the user is told to turn on the
		// scale, otherwise it becomes this screen's result and the screen finishes.
		switch (resultCode) {
		case Activity.RESULT_OK:
			findAvalibleDevice();
			if (requestCode == 1) {
				Intent intent = this.getIntent();
				if (data != null) {
					if (TextUtils.isEmpty(data
							.getStringExtra("package_weight1"))) {
						CustomToast.showToast(SearchDeviceActivity.this, "请先打开电子秤");
						return;
					}
					intent.putExtra("package_weight1",
							data.getStringExtra("package_weight1"));
					this.setResult(Activity.RESULT_OK, intent);
					this.finish();
				}
			}
			break;
		case Activity.RESULT_CANCELED:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.e("msgParent", "Parent= " + parent);
		Log.e("msgView", "View= " + view);
		Log.e("msgChildView",
				"ChildView= "
						+ parent.getChildAt(position
								- parent.getFirstVisiblePosition()));
		// Read by position, so the list must not change between display and tap.
		msg = deviceList.get(position);

		if (blueadapter != null && blueadapter.isDiscovering()) {// 判断设备是否搜索完成
			blueadapter.cancelDiscovery();
			btserch.setText("重新搜索");
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("确认连接设备");
		dialog.setMessage(msg);
		dialog.setPositiveButton("连接",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// A Bluetooth address string is 17 characters: six two-digit hex pairs
						// joined by five colons. In "name\naddress" the last 17 characters are
						// therefore the address, and entries of 17 characters or fewer are
						// rejected.
						if (msg.length() > 17) {
							BluetoothMsg.BlueToothAddress = msg
									.substring(msg.length() - 17);
						} else {
							CustomToast.showToast(SearchDeviceActivity.this,
									"蓝牙地址不匹配");
							return;
						}
						String bluetoothAddress = msg.substring(msg.length()-17);
						PreferenceUtils.setPrefString(MyApplication.context,
								"BlueToothAddress", bluetoothAddress);
						// The progress dialog is created once and shown again on later attempts.
						// The receiver dismisses or cancels it when the connection result arrives.
						if (mPD_dialog != null) {
							mPD_dialog.show();
						} else {
							mPD_dialog = DialogUtil
									.showProgressDialog(
											SearchDeviceActivity.this,
											"连接中...",
											false);
						}
						// cJ_flag is chosen from the start of the device name. Two specific model
						// names give 2, the prefixes JD, FAYA, CX and FR give 3, and any other
						// name gives 1.
						if (msg.startsWith("KunhongScale4204")
								|| msg.startsWith("KunhongScale4079")) {
							//兼容康衡电子秤
							PreferenceUtils.setPrefInt(SearchDeviceActivity.this,
									"cJ_flag", 2);
						} else if(msg.startsWith("JD") || msg.startsWith("FAYA")
								|| msg.startsWith("CX") || msg.startsWith("FR")){
							PreferenceUtils.setPrefInt(SearchDeviceActivity.this,
									"cJ_flag", 3);   //兼容新的电子秤
						} else {
							PreferenceUtils.setPrefInt(SearchDeviceActivity.this,
									"cJ_flag", 1);
						}
						// connect() runs off the main thread. This screen learns the outcome from
						// the BLUETOOTH_SUC or BLUETOOTH_DISCONNECT broadcast.
						new Thread(new Runnable() {
							@Override
							public void run() {
								BluetoothUtil.getInstance().connect();
							}
						}).start();
					}
				});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Cancelling clears the shared address field, including any value left by an
				// earlier confirmation.
				BluetoothMsg.BlueToothAddress = null;
			}
		});
		dialog.show();
	}

	// 注册广播接收者，接收蓝牙发现广播后，存入队列里面
	private class DeviceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// ACTION_FOUND action与搜索到的蓝牙设备广播
				// BluetoothDevice.EXTRA_DEVICE 可以查询所有的蓝牙设备（包括已经配对的和未配对的）
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取设备

				// Bonded devices are skipped here because findAvalibleDevice has already listed
				// them from the bonded set.
				if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
					deviceList.add(dev.getName()+'\n'+ dev.getAddress());
					adapter.notifyDataSetChanged();
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {// 搜索完成
				// The placeholder is added only when the list is still empty when discovery
				// finishes.
				if (deviceListview.getCount() == 0) {

					deviceList.add("不存在已经配对过的蓝牙设备");
					adapter.notifyDataSetChanged();
				}

				btserch.setText("重新搜索");
			} else if (BluetoothUtil.BLUETOOTH_SUC.equals(action)) {
				if (mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.dismiss();
				}
				// A successful connection closes this screen straight away.
				SearchDeviceActivity.this.finish();
			}else if(BluetoothUtil.BLUETOOTH_DISCONNECT.equals(action)){
				CustomToast.showToast(SearchDeviceActivity.this,"连接失败");
				// On failure the BluetoothUtil connection is cleared and the progress dialog
				// cancelled. The list stays, so the user can pick again.
				BluetoothUtil.getInstance().clear();
				if (mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
			}
		}

	}

	private class ClinckMonitor implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (blueadapter == null) {
				return;
			}
			// One button does both jobs. While discovery runs, a press stops it. Otherwise a press
			// clears the list, adds the bonded devices and starts discovery, whose results arrive
			// through DeviceReceiver.
			if (blueadapter.isDiscovering()) {
				blueadapter.cancelDiscovery();// 如果蓝牙搜索设备在搜索，那么就停止搜索
				btserch.setText("重新搜索");
			} else {
				deviceList.clear();
				adapter.notifyDataSetChanged();
				findAvalibleDevice();// 查找已经配对过的蓝牙设备
				blueadapter.startDiscovery();// 查找新的蓝牙设备
				btserch.setText("停止搜索");
			}
		}

	}

}
