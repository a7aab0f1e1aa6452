/*
 * Lets the user switch between a fixed default configuration and a debug configuration with
 * editable main and adv URLs, and stores the choice through CommonUtils common variables. On
 * create it reads the stored "debug_model_state" into debug_mode_state_, highlights the matching
 * layout, and fills the debug fields from the stored "config_url" and "adv_url". Clicks and
 * touches only change debug_mode_state_ in memory, and setLayoutClicked then moves the green
 * highlight to match. Only the left button writes the state, and in debug mode both URLs, back;
 * the right button closes without saving.
 */
package com.melmefen.www.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melmefen.www.R;
import com.melmefen.www.utils.CommonUtils;

public class MyDebugModeDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    private final String TAG = "MyDebugModeDialog";

    private Context context_ = null;

    /**
     * Kept in memory until the left button saves it; setLayoutClicked changes no background for
     * values other than 0 or 1.
     */
    private int debug_mode_state_ ;   //0代表默认  1代表debug

    public MyDebugModeDialog(Context context) {
        super(context, R.style.CustomDialog );
        context_ = context;
    }

    public MyDebugModeDialog(Context context, int theme) {
        super(context, theme);
        context_ = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
        setContentView(R.layout.view_my_debug_mode_dialog);
        // The back key cannot close the dialog, so it only closes through the left or right
        // button.
        setCancelable(false);

        // Must run before initView, because setLayoutClicked reads this field; the stored value
        // must be an integer string, as Integer.parseInt throws NumberFormatException otherwise.
        debug_mode_state_ = Integer.parseInt(CommonUtils.getCommonVariables("debug_model_state"));

        initView();
    }


    private void initView(){
        findViewById(R.id.debug_mode_dialog_default_layout).setOnClickListener(this);
        findViewById(R.id.debug_mode_dialog_debug_layout).setOnClickListener(this);
        setLayoutClicked(debug_mode_state_);

        findViewById(R.id.debug_mode_dialog_left_button).setOnClickListener(this);
        findViewById(R.id.debug_mode_dialog_right_button).setOnClickListener(this);

        //默认配置
        EditText default_main_edit_text = (EditText)findViewById(R.id.debug_mode_dialog_default_main_json_edit_text);
        // The default fields get fixed text and click listeners rather than touch listeners, so
        // tapping one selects default mode in onClick.
        default_main_edit_text.setText("http://app.example/config.json");
        default_main_edit_text.setOnClickListener(this);

        EditText default_adv_edit_text = (EditText)findViewById(R.id.debug_mode_dialog_default_adv_json_edit_text);
        default_adv_edit_text.setText("http://app.example/adv.json");
        default_adv_edit_text.setOnClickListener(this);



        //debug模式配置
        String debug_main_url = CommonUtils.getCommonVariables("config_url");
        EditText debug_main_edit_text =(EditText)findViewById(R.id.debug_mode_dialog_debug_main_json_edit_text);
        // The touch listener returns false, so the EditText still takes focus and opens the
        // keyboard while the tap switches to debug mode.
        debug_main_edit_text.setOnTouchListener(this);
        // A stored value of zero or one character counts as unset and leaves the field as the
        // layout defines it.
        if(debug_main_url.length() > 1){
            debug_main_edit_text.setText(debug_main_url);
        }

        String debug_adv_url = CommonUtils.getCommonVariables("adv_url");
        EditText debug_adv_edit_text =(EditText)findViewById(R.id.debug_mode_dialog_debug_adv_json_edit_text);
        debug_adv_edit_text.setOnTouchListener(this);
        if(debug_adv_url.length() > 1){
            debug_adv_edit_text.setText(debug_adv_url);
        }

    }


    /**
     * Colours the chosen layout green and clears the other; state 0 also drops focus from both
     * debug fields.
     */
    private void setLayoutClicked(int state){
        //0代表默认  1代表debug
        if(state == 0){
            findViewById(R.id.debug_mode_dialog_default_layout).setBackgroundColor(context_.getResources().getColor(R.color.green));
            findViewById(R.id.debug_mode_dialog_debug_layout).setBackgroundColor(Color.TRANSPARENT);

            findViewById(R.id.debug_mode_dialog_debug_main_json_edit_text).clearFocus();
            findViewById(R.id.debug_mode_dialog_debug_adv_json_edit_text).clearFocus();

        }
        if(state == 1){
            findViewById(R.id.debug_mode_dialog_debug_layout).setBackgroundColor(context_.getResources().getColor(R.color.green));
            findViewById(R.id.debug_mode_dialog_default_layout).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) context_.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch(view.getId()) {
            case R.id.debug_mode_dialog_default_layout:
                debug_mode_state_ = 0;
                // Default mode needs no typing, so the keyboard is hidden using the clicked view's
                // window token.
                imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                break;

            case R.id.debug_mode_dialog_debug_layout:
                debug_mode_state_ = 1;
                break;

            case R.id.debug_mode_dialog_default_main_json_edit_text:
            case R.id.debug_mode_dialog_default_adv_json_edit_text:
                debug_mode_state_ = 0;
                imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                Toast.makeText(context_,"默认配置不可修改哦",Toast.LENGTH_SHORT).show();
                break;

            case R.id.debug_mode_dialog_left_button:
                EditText debug_mode_dialog_debug_main_json_edit_text = (EditText)findViewById(R.id.debug_mode_dialog_debug_main_json_edit_text);
                String main_url = debug_mode_dialog_debug_main_json_edit_text.getText().toString().trim();
                EditText debug_mode_dialog_debug_adv_json_edit_text = (EditText)findViewById(R.id.debug_mode_dialog_debug_adv_json_edit_text);
                String adv_url = debug_mode_dialog_debug_adv_json_edit_text.getText().toString().trim();

                // Saving with both trimmed debug fields blank forces default mode, so debug mode
                // is never stored with two empty URLs.
                if(main_url.equals("") && adv_url.equals("")){
                    debug_mode_state_ = 0;
                }

                CommonUtils.setCommonVariables("debug_model_state",""+debug_mode_state_);
                // URLs are written only in debug mode, so saving default mode keeps the earlier
                // debug URLs, and they are shown again the next time the dialog opens.
                if(debug_mode_state_ == 1){
                    CommonUtils.setCommonVariables("config_url",main_url);
                    CommonUtils.setCommonVariables("adv_url",adv_url);
                }

                Toast.makeText(context_,"配置切换成功,重启应用后将生效~~",Toast.LENGTH_LONG).show();
                dismiss();

                break;


            case R.id.debug_mode_dialog_right_button:
                dismiss();
                break;
            default:
                break;
        }

        // Runs after every click, including after a button has dismissed the dialog.
        setLayoutClicked(debug_mode_state_);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP, so one tap switches the state once; returning false leaves
        // normal EditText handling of the touch in place.
        if(MotionEvent.ACTION_UP == event.getAction()){
            debug_mode_state_ = 1;
            setLayoutClicked(debug_mode_state_);
        }
        return false;
    }
}
