/*
 * Builds the local settings screen: a title bar whose back button closes it, a row that picks how
 * pick positions are shown, switches for part allotment, the floating ball and continuous binding,
 * and rows that open other setting screens. Every switch and choice is stored through
 * PreferenceUtils under a fixed key and read back when the screen is built, so the saved value
 * survives restarts. A click handler re-reads its preference before flipping it, writes the
 * opposite value and updates the icon to match. getList wraps one of two label arrays into
 * GoodsPicker items, chosen by type.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BussinessInstallActivity extends BaseActivity
{
    /**
     * Labels that getList turns into GoodsPicker items when type is 19.
     */
    private String[] windowNums;
    /**
     * Labels that getList uses when type is 21.
     */
    private String[] replenishmentOrders;
    /**
     * Picks the source array in getList; it starts at 19 and nothing here changes it, so getList
     * uses windowNums.
     */
    private int type = 19;

    private Context mContext;
    /**
     * These flags only cache the last preference read; each click handler reloads the stored value
     * first, so the preferences, not these fields, hold the current setting.
     */
    private boolean openFloatBall;
    private boolean partAllot;
    private ImageView iv_part_allot;
    private ImageView iv_float_ball;
    private LinearLayout ll_position_showtype;
    private LinearLayout ll_barcode_sub;
    private TextView tv_positiontype;
    private boolean continuousBinding;
    private ImageView iv_continuous_binding;
    /**
     * Shared list that getList clears and refills on every call, so each caller gets the same
     * instance back.
     */
    private List<GoodsPicker> list = new ArrayList<>();

    {
        // Runs as an instance initializer before the constructor body, so both arrays are filled
        // before onCreate.
        windowNums = new String[]{"10号", "13号", "16号","19号", "22号"};

        replenishmentOrders = new String[]{"1", "2", "3", "4", "5"};
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before InitTitle and InitView, because both look up views
        // with findViewById.
        setContentView(R.layout.activity_bussiness_intall);
        // Set before InitView, whose preference reads and click handlers all use mContext.
        mContext = this;
        InitTitle();
        InitView();

    }

    private void InitView()
    {
        ll_position_showtype = (LinearLayout) findViewById(R.id.ll_position_showtype);
        tv_positiontype = (TextView) findViewById(R.id.tv_position_show);
        ll_barcode_sub = (LinearLayout) findViewById(R.id.ll_barcode_sub);
        ll_position_showtype.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog();
            }
        });

        // Maps the stored position type to its label: 0, 1 and 2 each have their own text, and a
        // missing key or any other value shows the text for 0.
        switch (PreferenceUtils.getPrefInt(mContext, "positiontype", 0))
        {
            case 0:
                tv_positiontype.setText("仅拣货货位");
                break;
            case 1:
                tv_positiontype.setText("仅货位备注");
                break;
            case 2:
                tv_positiontype.setText("拣货货位和货位备注");
                break;
            default:
                tv_positiontype.setText("仅拣货货位");
                break;
        }
        ll_barcode_sub.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both Util calls run on each tap of the barcode row, in this order, with no
                // arguments from this screen.
                Util.getSubBarcode();
                Util.getCheckOutCodeSub();
            }
        });
        // The sync manager row is always hidden on this screen.
        findViewById(R.id.ll_syn_manager).setVisibility(View.GONE);

        findViewById(R.id.ll_picking_setting).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(mContext, PickingSettingActivity.class));
            }
        });

        findViewById(R.id.ll_speech_setting).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mContext.startActivity(new Intent(mContext, SpeechSettingActivity.class));
            }
        });

        findViewById(R.id.ll_network_check).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(mContext, NetWorkCheckActivity.class));
            }
        });


        iv_part_allot = (ImageView) findViewById(R.id.iv_part_allot);
        // An unset key counts as on, so a new install shows the open icon.
        partAllot = PreferenceUtils.getPrefBoolean(mContext, "partAllot", true);
        
        if (partAllot)
        {
            iv_part_allot.setImageResource(R.drawable.icon_open);
        } else
        {
            iv_part_allot.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_part_allot).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Reloads the stored value so the toggle flips what is saved; for example, stored
                // true shows the close icon and writes false.
                partAllot = PreferenceUtils.getPrefBoolean(mContext, "partAllot", true);

                if (partAllot)
                {
                    iv_part_allot.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "partAllot", false);
                } else
                {
                    iv_part_allot.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "partAllot", true);
                }
            }
        });

        iv_float_ball = (ImageView) findViewById(R.id.iv_float_ball);
        openFloatBall = PreferenceUtils.getPrefBoolean(mContext, "openFloatBall", true);

        if (openFloatBall)
        {
            iv_float_ball.setImageResource(R.drawable.icon_open);
        } else
        {
            iv_float_ball.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_float_ball).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same flip pattern as part allotment, but the floating ball is also hidden or
                // started to match the new state.
                openFloatBall = PreferenceUtils.getPrefBoolean(mContext, "openFloatBall", true);

                if (openFloatBall)
                {
                    iv_float_ball.setImageResource(R.drawable.icon_close);
                    hideFloatingBall();
                } else
                {
                    iv_float_ball.setImageResource(R.drawable.icon_open);
                    initBall();
                }

                // Written after the icon and ball are updated; the value saved is the opposite of
                // what was read at the top of the handler.
                PreferenceUtils.setPrefBoolean(mContext, "openFloatBall", !openFloatBall);
            }
        });


        //显示补货设置
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // The replenishment row is made visible when Precise_open is true or the saved login name
        // equals one of four fixed names; otherwise it keeps the visibility set in the layout.
        boolean isReplenishment = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        if (isReplenishment || name.equals("demo_user1") || name.equals("demo_user2")||name.equals("demo_user3")||name.equals("demo_user4"))
        {
            findViewById(R.id.ll_replenishment).setVisibility(View.VISIBLE);
        }
        // The click handler is attached even when the row stays hidden, so it only matters once
        // the row is visible.
        findViewById(R.id.ll_replenishment).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mContext.startActivity(new Intent(mContext, ReplenishmentSettingActivity.class));
            }
        });


        iv_continuous_binding = (ImageView) findViewById(R.id.iv_continuous_binding);
        // Defaults to true like the other switches, so a missing key means enabled.
        continuousBinding = PreferenceUtils.getPrefBoolean(mContext, "continuousBinding", true);

        if (continuousBinding)
        {
            iv_continuous_binding.setImageResource(R.drawable.icon_open);
        } else
        {
            iv_continuous_binding.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_continuous_binding).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reloads the saved value, sets the opposite icon, then stores the negation;
                // unlike the floating ball, nothing else is started or stopped.
                continuousBinding = PreferenceUtils.getPrefBoolean(mContext, "continuousBinding", true);

                if (continuousBinding)
                {
                    iv_continuous_binding.setImageResource(R.drawable.icon_close);
                } else
                {
                    iv_continuous_binding.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext,"continuousBinding",!continuousBinding);
            }
        });





    }

    private void showDialog()
    {
        // The dialog is shown before its window gets the custom layout, so that layout replaces
        // the dialog's default content instead of being set before the dialog builds it.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_positiontype);
        LinearLayout ll_onlyposition = (LinearLayout) window.findViewById(R.id.ll_onlyposition);
        LinearLayout ll_onlypositionremark = (LinearLayout) window.findViewById(R.id.ll_onlypositionremark);
        LinearLayout ll_positionandremark = (LinearLayout) window.findViewById(R.id.ll_positionandremark);
        ImageView iv_onlyposition = (ImageView) window.findViewById(R.id.iv_onlyposition);
        ImageView iv_onlypositionremark = (ImageView) window.findViewById(R.id.iv_onlypositionremark);
        ImageView iv_positionandremark = (ImageView) window.findViewById(R.id.iv_positionandremark);

        // All three check marks are hidden first so that exactly one is shown by the switch below,
        // even for an unknown stored value, which marks option 0.
        iv_onlyposition.setVisibility(View.INVISIBLE);
        iv_onlypositionremark.setVisibility(View.INVISIBLE);
        iv_positionandremark.setVisibility(View.INVISIBLE);
        switch (PreferenceUtils.getPrefInt(mContext, "positiontype", 0))
        {
            case 0:
                iv_onlyposition.setVisibility(View.VISIBLE);
                break;
            case 1:
                iv_onlypositionremark.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv_positionandremark.setVisibility(View.VISIBLE);
                break;
            default:
                iv_onlyposition.setVisibility(View.VISIBLE);
                break;
        }
        ll_onlyposition.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each option sets the screen label itself, then closes the dialog and stores its
                // index (0, 1 or 2), which InitView and the next dialog read.
                tv_positiontype.setText("仅拣货货位");
                dlg.cancel();
                PreferenceUtils.setPrefInt(mContext, "positiontype", 0);
            }
        });
        ll_onlypositionremark.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tv_positiontype.setText("仅货位备注");
                dlg.cancel();
                PreferenceUtils.setPrefInt(mContext, "positiontype", 1);

            }
        });
        ll_positionandremark.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tv_positiontype.setText("拣货货位和货位备注");
                dlg.cancel();
                PreferenceUtils.setPrefInt(mContext, "positiontype", 2);
            }
        });

    }


    private void InitTitle()
    {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        // The right title button is unused here and always hidden.
        top_btn_right.setVisibility(View.GONE);
        top_title.setText("本地设置");

        top_btn_left.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A synthetic back press has repeat count 0, so onKeyDown treats it like a first
                // real press and finishes the screen.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of back, with repeat count 0, closes the screen. Auto-repeats
        // from a held key go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            finish();
            return true;
        }
        // Other keys, and held back presses with repeat count above 0, fall through to the base
        // class.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the shared list after refilling it; callers must not keep an older result, since the
     * next call clears it.
     */
    private List getList()
    {
        list.clear();
        String[] array = null;
        // Only 19 and 21 pick an array; with type 19, the value it starts with, the five
        // windowNums labels are used.
        switch (type)
        {
            case 19:
                array = windowNums;
                break;
            case 21:
                array = replenishmentOrders;
                break;
        }

        // Adds one GoodsPicker per label in array order, so type 19 yields five items whose labels
        // match windowNums.
        for (int i = 0; i < array.length; i++)
        {
            list.add(new GoodsPicker(array[i]));
        }
        return  list;
    }

}
