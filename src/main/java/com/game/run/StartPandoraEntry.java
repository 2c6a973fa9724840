/*
 * Launch activity that shows a full-screen splash image and gates entry on privacy consent. A
 * boolean in private preferences records agreement. If it is already set,
 * StartPandoraEntryActivity starts after one second and this activity finishes. Otherwise
 * ProxyDialog is shown; declining leads to a confirmation dialog, and agreeing stores the flag and
 * enters after 500 ms. The fields openDialog and is_close let onResume reshow the confirmation
 * dialog after the user returns, for example from viewing the agreement.
 */
package com.game.run;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class StartPandoraEntry extends Activity  {

    /**
     * Assigned in initProxy, which runs during onCreate, so it is set before any dialog button can
     * use it.
     */
    SharedPreferences preferences = null;
    private LinearLayout linearLayout = null;
    private final String AGREE_KEY = "yunyou_privacy_agree";
    private final String AGREE_KEY_2 = "yunyou_privacy_open2";
    Activity activity = null;
    /**
     * Which dialog onResume should reshow: 0 means none, 1 means ProxyDialog, and any other value
     * means the confirmation dialog; enterGame resets it to 0.
     */
    private int openDialog = 0;

    /**
     * Set when a dialog is dismissed or answered, and cleared by onResume when it reshows a
     * dialog.
     */
    private boolean is_close = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout);
        {
            activity = this;
            ImageView imageView = new ImageView(this);
            // The drawable is found by name, so a resource called "splash" must exist in the
            // package.
            int id = getResources().getIdentifier("splash",
                    "drawable", getPackageName());
            imageView.setImageDrawable(getResources().getDrawable(id));
            linearLayout.addView(imageView);
            // FIT_XY stretches the image to the layout's full size, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        initProxy();

    }

    /**
     * Both buttons end the whole process through System.exit(0), not just this activity.
     */
    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("当前环境异常");
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                is_close = true;
            }
        });
        builder.setMessage("不支持模拟器等特殊环境");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                System.exit(0);
            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                System.exit(0);
            }
        });
        builder.create().show();
    }


    void enterGame(int ms) {
        // Reset before the delay so that an onResume running during the wait does not reopen a
        // consent dialog.
        openDialog = 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity,StartPandoraEntryActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so leaving the game does not
                // return here.
                finish();
            }
        },ms);
    }


    void openUrl() {
        int id = getResources().getIdentifier("user_url", "string", getPackageName());
        String userUrl = getResources().getString(id);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(userUrl));
        startActivity(intent);
    }

    void openDialog2() {
        // Recorded so that onResume can reshow this dialog once it has been dismissed.
        openDialog = 2;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认提示");
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                is_close = true;
            }
        });
        builder.setMessage("　　进入应用前，你需先同意《服务协议》和《隐私政策》，否则将退出应用。");
        builder.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(AGREE_KEY, true);
                // apply() writes in the background; on later launches initProxy finds the flag set
                // and skips the dialogs.
                editor.apply();
                final int MS = 500;
                enterGame(MS);
            }
        });

        // Pressing an AlertDialog button also dismisses it, which sets is_close; after returning
        // from the viewer, onResume sees openDialog == 2 and shows this dialog again.
        builder.setNeutralButton("查看协议", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                openUrl();
            }
        });

        builder.setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Finishes only this activity, unlike showDialog, which exits the process.
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dialog is reshown only when both conditions hold: after declining, openDialog is 2 and
        // is_close is true, so the next resume calls openDialog2.
        if (openDialog != 0  && is_close) {
            is_close = false;
            if (openDialog == 1) {
                openDialog();
            }
            else {
                openDialog2();
            }
        }

    }

    void openDialog() {
        ProxyDialog proxyDialog = new ProxyDialog(this);
        proxyDialog.show();
        // The callback is set after show(); this still works because ProxyDialog reads it only
        // when a button is clicked.
        proxyDialog.setCallBack(new ProxyDialog.ProxyCallBack() {
            @Override
            public void onAgree() {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(AGREE_KEY, true);
                editor.apply();
                final int MS = 500;
                enterGame(MS);
                // enterGame has already reset openDialog to 0, so this flag does not make onResume
                // reshow anything.
                is_close = true;
            }

            @Override
            public void onDisagree() {
                openDialog2();
                // openDialog2 has set openDialog to 2, so with this flag a later onResume reshows
                // the confirmation dialog.
                is_close = true;
            }
        });

    }

    private void initProxy() {
        // The file name is the package name followed by "yinsi.pp", kept private to the app.
        preferences = getSharedPreferences(getPackageName() + "yinsi.pp", Context.MODE_PRIVATE);
        // A missing flag reads as false, so a first launch always shows the consent dialog.
        if (!preferences.getBoolean(AGREE_KEY, false)) {
            openDialog();
        }
        else
            enterGame(1000);
    }

}
