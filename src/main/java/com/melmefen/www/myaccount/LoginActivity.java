/*
 * Shows a login form with an account field and a password field, and checks them locally when the
 * login button is tapped or the keyboard action is sent from the password field. attemptLogin
 * clears old errors and sets red HTML error text on each empty or rejected field. When both fields
 * fail, focus goes to the account field. When both pass, it opens MainPageActivity and closes
 * itself. UserLoginTask sleeps one second off the UI thread, then closes the activity on success
 * or flags the password field on failure; while auth_task_ holds a task, attemptLogin does
 * nothing.
 */
package com.melmefen.www.myaccount;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmefen.www.R;
import com.melmefen.www.mainpage.MainPageActivity;
import com.melmefen.www.utils.BaseActivity;

/**
 * 用户账户登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Returned by getActivityName as this activity's name for BaseActivity.
	 */
	private static final String TAG  = "LoginActivity" ;

	/**
	 * Asynchronous login task; it only waits a moment and then reports success.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		private final String account_;
		private final String password_;

		UserLoginTask(String account, String password)
		{
			account_ = account;
			password_ = password;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Simulate network access.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep counts as failure, which onPostExecute shows as a
				// wrong-password error on the password field.
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Clearing the reference here lets attemptLogin run again, since it returns at once
			// while a task is held.
			auth_task_ = null;

			if ( success )
			{
				finish();
			}
			else
			{
				password_view_.setError(getString(R.string.error_incorrect_password));
				password_view_.requestFocus();
			}
		}

		@Override
		protected void onCancelled()
		{
			// Also cleared on cancel so that a cancelled task does not block later login attempts.
			auth_task_ = null;
		}
	}

	private ImageView back_img_;

	private AutoCompleteTextView account_view_;
	private EditText password_view_;

	private UserLoginTask auth_task_ = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initView();
	}

	private void initView()
	{
		TextView title = (TextView) findViewById(R.id.title_tv);
		title.setText(R.string.title_activity_login);
		back_img_ = (ImageView)findViewById(R.id.back_img) ;
		back_img_.setVisibility(View.VISIBLE);
		back_img_.setOnClickListener(this);

		account_view_ = (AutoCompleteTextView)findViewById(R.id.account);
		password_view_ = (EditText)findViewById(R.id.password);
		password_view_.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// IME_NULL is the id reported for a plain Enter key, so Enter submits the form
				// too; returning true consumes the event so the editor does nothing more.
				if ( id == R.id.login || id == EditorInfo.IME_NULL )
				{
					attemptLogin();
					return true ;
				}
				return false ;
			}
		});

		Button mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
			// In initView, this listener is registered only on the login button and the back
			// image.
			case R.id.login :
			case R.id.login_button:
				attemptLogin();
				break;
			case R.id.back_img:
				finish();
				break;
			default:
				break;
		}
	}


	/**
	 * Validates the login form. If there are form errors (invalid or missing fields), the errors are presented and the field with an error is focused; otherwise the main page is opened.
	 */
	private void attemptLogin()
	{
		// A held task means a login is already running, so repeated taps are ignored.
		if ( auth_task_ != null )
			return ;

		// Reset errors.
		account_view_.setError(null);
		password_view_.setError(null);

		// Store values at the time of the login attempt.
		String account = account_view_.getText().toString();
		String password = password_view_.getText().toString();

		boolean cancel = false;

		View focusView = null;

		// The password is checked before the account so that an account error, set afterwards,
		// overwrites focusView; for example, with both fields empty both show errors but the
		// account field gets focus.
		if ( !TextUtils.isEmpty(password) && !isPasswordValid(password) )
		{
			CharSequence span = Html.fromHtml( "<font color='red'>密码输入不合法</font>" );
			password_view_.setError( span );
			focusView = password_view_ ;
			cancel = true ;
		}
		else if ( TextUtils.isEmpty(password) )
		{
			CharSequence span = Html.fromHtml( "<font color='red'>密码不能为空</font>" );
			password_view_.setError( span );
			focusView = password_view_ ;
			cancel = true ;
		}

		if ( TextUtils.isEmpty(account) )
		{
			CharSequence span = Html.fromHtml( "<font color='red'>不能为空</font>" );
			account_view_.setError(span);
			focusView = account_view_;
			cancel = true;
		}
		else if ( !isAccountValid(account) )
		{
			CharSequence span = Html.fromHtml( "<font color='red'>账号输入不合法</font>" );
			account_view_.setError(span);
			focusView = account_view_;
			cancel = true;
		}





		// Every branch that sets cancel also sets focusView, so focusView is non-null here.
		if ( cancel )
		{
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Finishing after startActivity removes the login screen from the back stack, so Back
			// from the main page does not return to it.
			Intent intent = new Intent( this , MainPageActivity.class ) ;
			startActivity( intent );
			this.finish();
		}
	}

	/**
	 * Both validators accept any input, so only the emptiness checks can reject a field.
	 */
	private boolean isAccountValid(String account)
	{
		return true;
	}

	private boolean isPasswordValid(String password)
	{
		return true;
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
