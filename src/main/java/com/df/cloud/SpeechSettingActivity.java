/*
 * Builds the speech settings screen: on/off switches for several voice prompts, a media-volume
 * slider, a speech-speed picker, a test-speech box and access to the external speech engine. Each
 * switch reads its boolean preference when drawn and again when tapped, then writes the inverse
 * and swaps the icon. The speed picker reuses one lazily built dialog whose rows come from
 * getList, chosen by the type field. A chosen speed is saved, cached as a TtsSetBean and followed
 * by a local TTS reinitialization. onResume runs checkVoice each time the screen returns, so a
 * missing engine keeps bringing back a non-cancelable install prompt.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.TtsSetBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.TtsSetCache;
import com.df.cloud.util.UpdateManager;

import java.util.ArrayList;
import java.util.List;

public class SpeechSettingActivity extends BaseActivity {
	private ImageView iv_delivery_sound;
	private GoodsPickerAdapter adapter;
	private AudioManager am;
	private boolean single_layout_voice;
	private ListView lv_pick;
	/**
	 * Picker rows for type 25; a chosen label is stored verbatim under "speechsoundtype".
	 */
	private String[] speechTypeList = new String[] { "普通女声", "普通男生", "特别男生", "情感男生",
			"情感儿童声" };
	private String[] speechSpeedList = new String[] { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9" };
	/**
	 * Picker rows for type 39; onItemClick maps each label to a numeric speed and a speech rate,
	 * and any label other than the first four falls through to the slowest setting.
	 */
	private String[] newSpeechSpeedList = new String[] { "快速", "较快", "一般", "较慢",
			"慢速" };
	// 25: 发音人列表, 26: 数字语速列表, 39: 新语速列表
	private int type = 25;
	/**
	 * Shared backing list: getList clears and refills this same instance, and onItemClick reads
	 * list.get(position), so a tap is looked up in whatever getList last filled.
	 */
	private List<GoodsPicker> list = new ArrayList<GoodsPicker>();
	private LinearLayout ll_announcer, ll_delivery_sound, ll_speech_speed,
			ll_picking_voice, ll_scan_voice, ll_single_layout_voice;
	private ImageView iv_picking_voice, iv_scan_voice, iv_single_layout_voice,
			iv_unit_voice;// 语音设置控制

	private TextView tv_announcer, tv_speech_speed;
	private EditText edt_speech_test;
	private Context mContext;
	private Dialog layoutDialog, tipDialog;
	private SeekBar seekBar;
	/**
	 * Current TTS settings, loaded from TtsSetCache at the end of InitView and replaced when a
	 * speed is picked.
	 */
	private TtsSetBean ttsSetBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech_setting);
		mContext = this;
		InitTitle();
		InitView();
	}

	/**
	 * The engine check runs here rather than in onCreate so that coming back from the installer
	 * re-evaluates whether the prompt is still needed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkVoice();
	}

	private void InitView() {
		ll_announcer = (LinearLayout) findViewById(R.id.ll_announcer);
		tv_announcer = (TextView) findViewById(R.id.tv_announcer);
		ll_speech_speed = (LinearLayout) findViewById(R.id.ll_speech_speed);
		tv_speech_speed = (TextView) findViewById(R.id.tv_speech_speed);
		ll_picking_voice = (LinearLayout) findViewById(R.id.ll_picking_voice);// 配货声音设置
		iv_picking_voice = (ImageView) findViewById(R.id.iv_picking_voice);

		ll_scan_voice = (LinearLayout) findViewById(R.id.ll_scan_voice);// 扫描声音设置
		iv_scan_voice = (ImageView) findViewById(R.id.iv_scan_voice);
		ll_delivery_sound = (LinearLayout) findViewById(R.id.ll_delivery_sound);// 送货声音设置
		iv_delivery_sound = (ImageView) findViewById(R.id.iv_delivery_sound);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// Convention used by every switch on this screen: true shows icon_open, false or never set
		// shows icon_close.
		if (PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false)) {
			iv_delivery_sound.setImageResource(R.drawable.icon_open);
		} else {
			iv_delivery_sound.setImageResource(R.drawable.icon_close);
		}
		ll_delivery_sound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the preference at click time instead of a cached field, so each tap
				// inverts whatever value is currently stored.
				if (PreferenceUtils.getPrefBoolean(mContext, "delivery_sound",
						false)) {
					iv_delivery_sound.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "delivery_sound",
							false);
				} else {
					iv_delivery_sound.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "delivery_sound",
							true);
				}
			}

		});
		if (PreferenceUtils.getPrefBoolean(mContext, "single_picking_voice",
				false)) {
			iv_picking_voice.setImageResource(R.drawable.icon_open);
		} else {
			iv_picking_voice.setImageResource(R.drawable.icon_close);
		}
		ll_picking_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PreferenceUtils.getPrefBoolean(mContext,
						"single_picking_voice", false)) {
					iv_picking_voice.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext,
							"single_picking_voice", false);
				} else {
					iv_picking_voice.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext,
							"single_picking_voice", true);
				}
			}

		});

		iv_unit_voice = (ImageView) findViewById(R.id.iv_unit_voice);
		if (PreferenceUtils.getPrefBoolean(mContext, "single_unit_voice", false)) {
			iv_unit_voice.setImageResource(R.drawable.icon_open);
		} else {
			iv_unit_voice.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_unit_voice).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PreferenceUtils.getPrefBoolean(mContext,
								"single_unit_voice", false)) {
							iv_unit_voice.setImageResource(R.drawable.icon_close);
							PreferenceUtils.setPrefBoolean(mContext,
									"single_unit_voice", false);
						} else {
							iv_unit_voice.setImageResource(R.drawable.icon_open);
							PreferenceUtils.setPrefBoolean(mContext,
									"single_unit_voice", true);
						}
					}

				});

		if (PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false)) {
			iv_scan_voice.setImageResource(R.drawable.icon_open);
		} else {
			iv_scan_voice.setImageResource(R.drawable.icon_close);
		}
		ll_scan_voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferenceUtils.getPrefBoolean(mContext, "scan_voice",
						false)) {
					iv_scan_voice.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "scan_voice",
							false);
				} else {
					iv_scan_voice.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "scan_voice", true);
				}

			}

		});
		// Shows the saved speed label, defaulting to "较快" when none was chosen yet; that label
		// corresponds to speed 7 and rate 1.5 in the picker mapping.
		tv_speech_speed.setText(PreferenceUtils.getPrefString(mContext,
				"speechTTS_speed", "较快"));

		// Built once with the type 25 rows; later picks replace its contents through setList
		// instead of creating a new adapter.
		adapter = new GoodsPickerAdapter(SpeechSettingActivity.this, getList());

		ll_single_layout_voice = (LinearLayout) findViewById(R.id.ll_single_layout_voice);// 单据摆货声音
		iv_single_layout_voice = (ImageView) findViewById(R.id.iv_single_layout_voice);
		single_layout_voice = PreferenceUtils.getPrefBoolean(mContext,
				"single_layout_voice", false);
		if (single_layout_voice) {
			iv_single_layout_voice.setImageResource(R.drawable.icon_open);
		} else {
			iv_single_layout_voice.setImageResource(R.drawable.icon_close);
		}
		ll_single_layout_voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				single_layout_voice = PreferenceUtils.getPrefBoolean(mContext,
						"single_layout_voice", false);
				if (single_layout_voice) {
					iv_single_layout_voice.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext,
							"single_layout_voice", false);
				} else {
					iv_single_layout_voice.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext,
							"single_layout_voice", true);
				}
			}

		});

		// Opens a screen of the external speech engine by explicit component; if that app is
		// absent startActivity throws ActivityNotFoundException, which is caught to show a toast
		// and call speak(2) instead of crashing.
		ll_announcer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent in = new Intent();
					ComponentName comp = new ComponentName(
							"com.iflytek.speechcloud",
							"com.iflytek.speechcloud.activity.DownloadSpeaker");
					in.putExtra("other", "true");
					in.setComponent(comp);
					in.setAction("android.intent.action.VIEW");
					startActivity(in);
				} catch (ActivityNotFoundException anfe) {
					CustomToast.showToast(mContext, "请确认语音引擎已安装！");
					speak(2);
				}

			}
		});

		ll_speech_speed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before type switches to 39, but setList refreshes the
				// adapter already attached to the ListView, so the speed rows are in place before
				// the user can tap.
				showMyDialog();
				type = 39;
				adapter.setType(39);
				adapter.setList(getList());

			}
		});

		// If the audio service is unavailable the slider is left without range or listener.
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取多媒体最大音量
			int curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);// 获取多媒体当前音量
			// Slider range follows the device's media volume scale, e.g. 0 to 15 when the stream
			// maximum is 15, so each progress step is one volume step.
			seekBar.setMax(maxVolume);
			// Progress is set before the listener is attached, so this initial value is not
			// written back to the stream.
			seekBar.setProgress(curVolume);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Every progress change, from the user or not, is applied to the media stream,
					// and FLAG_SHOW_UI brings up the system volume panel.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
							AudioManager.FLAG_SHOW_UI);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
		edt_speech_test = (EditText) findViewById(R.id.edt_speech_test);
		findViewById(R.id.btn_test).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blank input falls back to a fixed welcome phrase so the test button still has
				// something to speak.
				if (!TextUtils.isEmpty(edt_speech_test.getText().toString())) {
					speak(edt_speech_test.getText().toString());
				} else {
					speak("欢迎使用仓储助手！");
				}
			}
		});

		ttsSetBean = TtsSetCache.getTtsSet();
	}

	private void InitTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_tv_title = (TextView) findViewById(R.id.top_title);
		top_btn_right.setVisibility(View.VISIBLE);
		top_btn_right.setText("下载引擎");
		top_tv_title.setText("语音设置");
		top_btn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title's back button synthesizes a back key press; a newly built KeyEvent has
				// repeat count 0, so onKeyDown finishes the activity.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
		top_btn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				UpdateManager updateManager = new UpdateManager(SpeechSettingActivity.this, false);
				updateManager.downSpeechEngine("https://downloads.example/system/pda/normal/pda-speech/SpeechEngine.apk?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=2508985849&Signature=YOUR_SIGNATURE");
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press finishes; auto-repeated events from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds the shared list from the array picked by type: 25 gives five announcer names, 26
	 * the digits 0 to 9, 39 five speed labels, each wrapped in a GoodsPicker. type must be set
	 * before calling.
	 */
	private List getList() {
		list.clear();
		String[] title = null;
		switch (type) {
		case 25:
			title = speechTypeList;
			break;
		case 26:
			title = speechSpeedList;
			break;
		case 39:
			title = newSpeechSpeedList;
			break;
		}
		for (int i = 0; i < title.length; i++) {
			list.add(new GoodsPicker(title[i]));
		}
		return list;
	}

	/**
	 * 弹出选择列表dialog
	 */
	private void showMyDialog() {
		// The dialog and its item listener are created only once; later calls reattach the adapter
		// and show it again, and the listener reads type at tap time to decide what a choice
		// means.
		if (layoutDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View v = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			builder.setView(v);
			lv_pick = (ListView) v.findViewById(R.id.lv_pick);
			lv_pick.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position matches the adapter rows because the adapter and this lookup share
					// the list filled by getList.
					String title = list.get(position).getName();
					if (type == 25) {
						tv_announcer.setText(title);
						PreferenceUtils.setPrefString(mContext,
								"speechsoundtype", title);
					} else if (type == 39) {
						tv_speech_speed.setText(title);
						PreferenceUtils.setPrefString(mContext,
								"speechTTS_speed", title);
						// Mapping: 快速 gives speed 9 and rate 2.0, 较快 7 and 1.5, 一般 5 and 1.0, 较慢 3
						// and 0.8, anything else 1 and 0.6; e.g. picking 一般 saves "一般" as the
						// speed label and "5" as the numeric value.
						int speed = 5;
						if (title.equals("快速")) {
							speed = 9;
							ttsSetBean = new TtsSetBean(
									"com.iflytek.speechcloud",
									2.0F, "一号引擎", "快速");
						} else if (title.equals("较快")) {
							speed = 7;
							ttsSetBean = new TtsSetBean(
									"com.iflytek.speechcloud",
									1.5F, "一号引擎", "较快");
						} else if (title.equals("一般")) {
							speed = 5;
							ttsSetBean = new TtsSetBean(
									"com.iflytek.speechcloud",
									1.0F, "一号引擎", "一般");
						} else if (title.equals("较慢")) {
							speed = 3;
							ttsSetBean = new TtsSetBean(
									"com.iflytek.speechcloud",
									0.8F, "一号引擎", "较慢");
						} else {
							speed = 1;
							ttsSetBean = new TtsSetBean(
									"com.iflytek.speechcloud",
									0.6F, "一号引擎", "慢速");
						}
						// The numeric speed is stored as text, e.g. "" + 7 gives "7".
						PreferenceUtils.setPrefString(mContext,
								"speechsoundtype",
								"" + speed);
						// Stores the new TtsSetBean in TtsSetCache, where InitView reads it on the
						// next visit, and then asks MyApplication to reinitialize the local TTS.
						TtsSetCache.putTtsSet(ttsSetBean);
						MyApplication.initLocalTts();
					}
					// The dialog closes after every tap; when type is neither 25 nor 39 nothing is
					// saved.
					layoutDialog.dismiss();
				}
			});
			layoutDialog = builder.create();
		}
		lv_pick.setAdapter(adapter);
		layoutDialog.show();
	}

	/**
	 * 检查语音引擎是否已安装
	 */
	private void checkVoice() {
		boolean isInstalled = DeviceUtil.checkAppInstalled(mContext,
				"com.iflytek.speechcloud");
		if (!isInstalled) {
			// The prompt is built once while the engine stays missing; speak(2) runs only at that
			// moment, so later resumes reshow the existing dialog without repeating it.
			if (tipDialog == null) {
				speak(2);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("您还没有安装语音组件，语音将无法播报，请先安装！");
				builder.setPositiveButton("现在安装",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								UpdateManager updateManager = new UpdateManager(
										SpeechSettingActivity.this, false);
								updateManager
										.downSpeechEngine("https://downloads.example/system/pda/normal/pda-speech/SpeechEngine.apk?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=2508985849&Signature=YOUR_SIGNATURE");
							}
						});
				tipDialog = builder.create();
				if (tipDialog != null) {
					// Back presses and outside taps do not dismiss it; the install button
					// dismisses it and starts the engine download.
					tipDialog.setCancelable(false);
				}
			}
			// Prevents calling show again on a dialog already on screen when onResume repeats.
			if (!tipDialog.isShowing()) {
				tipDialog.show();
			}
		} else {
			// A non-null tipDialog means the engine was missing earlier on this screen, so the
			// newly installed engine gets the TTS initialized and the dialog is discarded; if the
			// engine was present from the start nothing happens.
			if (tipDialog != null) {
				MyApplication.initLocalTts();
				tipDialog.dismiss();
				tipDialog = null;
			}
		}
	}
}
