/*
 * Lets the user register, log in, edit or log out of an online rider account, keeping the
 * signed-in user in the local DatabaseHandler. onResume reads the stored user and switches the
 * single form between registration mode and edit mode. Each button handler validates the fields,
 * shows a progress dialog and starts a background thread that posts the form to the server. The
 * thread turns the text reply into a MESSAGE_ code and sends it to handler, which updates the
 * database, swaps the visible panels or shows a toast, then closes the dialog. The field user must
 * be loaded by onResume before onConfigurationChanged or the edit request reads it.
 */
package it.solmenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RacetimePro extends Activity {
	private LinearLayout lin;
	/**
	 * vecchiaPassword holds the current password; the edit request sends it so the server can
	 * verify the change.
	 */
	private EditText nome, email, emailLogin, password, password2, passwordLogin, vecchiaPassword;
	private ProgressDialog progressDialog;
	private DatabaseHandler db;
	private TextView out, regTestoOk, intro, intro0, sito;
	/**
	 * regok is the panel shown after a successful request, login is the login panel, and reg is
	 * the registration/edit form.
	 */
	private RelativeLayout regok, login, reg;
	private LinearLayout psw;
	private Button regmod;

	private CheckBox pri;
	/**
	 * Chooses the branch in registra: false sends a registration, true sends an edit. onResume
	 * sets it when a stored user exists and logout clears it.
	 */
	private boolean logged = false;

	/**
	 * The device identifier, read once in onCreate and sent as idtelefono with each request.
	 */
	private String android_id;

	/**
	 * Row returned by db.getUser(): index 0 is the name, 1 the email, 3 the server id used by the
	 * edit request; a null name means no stored user.
	 */
	private String[] user;

	/**
	 * The "what" values the worker threads send to handler. Each request has three: success, a
	 * refusal the server names, and any other reply or network failure.
	 */
	public static final int MESSAGE_REGISTRATION_OK = 101,
	    MESSAGE_REGISTRATION_EMAIL_PRESENT = 102,
	    MESSAGE_REGISTRATION_SERVER_ERROR = 103,
	    MESSAGE_EDIT_OK = 104,
	    MESSAGE_EDIT_WRONG_PASSWORD = 105,
	    MESSAGE_EDIT_SERVER_ERROR = 106,
	    MESSAGE_LOGIN_OK = 107,
	    MESSAGE_LOGIN_FAIL = 108,
	    MESSAGE_LOGIN_SERVER_ERROR = 109;

	/**
	 * Created as an Activity field, so it is bound to the main thread's looper. The worker threads
	 * use it to hand results back to the UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case MESSAGE_REGISTRATION_OK: {
					// The reply looks like "OK42": substring(2) drops the OK prefix and gives id
					// 42. The id is stored with the field values as they read when the message
					// arrives.
					String msgRes = (String) message.obj;
					// estraggo ID dal messaggio di ritorno
					int id = Integer.parseInt(msgRes.substring(2, msgRes.length()));

					db.userInsert(nome.getText().toString(), email.getText().toString(), password.getText().toString(), id);

					reg.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					regok.setVisibility(View.VISIBLE);
					regTestoOk.setText(R.string.fraseSRegistrazione);

					break;
				}
				// A duplicate email only shows a toast; the form stays as it is so the user can
				// correct it.
				case MESSAGE_REGISTRATION_EMAIL_PRESENT: {
					Toast.makeText(RacetimePro.this, R.string.emailEx, Toast.LENGTH_LONG).show();
					break;
				}
				case MESSAGE_REGISTRATION_SERVER_ERROR: {
					String reply = (String) message.obj;
					Toast.makeText(RacetimePro.this, "Server error :" + reply, Toast.LENGTH_LONG).show();
					break;
				}
				case MESSAGE_EDIT_OK: {
					// An edit reply uses the same "OK" plus id format as registration; the stored
					// row is updated in place.
					String msgRes = (String) message.obj;
					// estraggo ID dal messaggio di ritorno
					int id = Integer.parseInt(msgRes.substring(2, msgRes.length()));

					// aggiorno i dati nel database
					db.userUpdate(nome.getText().toString(), email.getText().toString(), password.getText().toString(), id);

					reg.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					regok.setVisibility(View.VISIBLE);
					regTestoOk.setText(R.string.fraseSModifica);

					break;
				}
				case MESSAGE_EDIT_WRONG_PASSWORD: {
					Toast.makeText(RacetimePro.this, "Vecchia password non corretta", Toast.LENGTH_LONG).show();
					break;
				}
				case MESSAGE_EDIT_SERVER_ERROR: {
					String reply = (String) message.obj;
					Toast.makeText(RacetimePro.this, "Server error: " + reply, Toast.LENGTH_LONG).show();
					break;
				}
				case MESSAGE_LOGIN_OK: {
					// For a reply "OKa|||b|||c|||7", dropping OK and splitting on the literal
					// "|||" (the pipes are escaped because | means alternation in a regex) gives
					// a, b, c, 7. A reply with fewer than four parts throws on the array access.
					String msgRes = (String) message.obj;
					// estraggo ID dal messaggio di ritorno, separo in un array con il separatore |||
					String[] array = msgRes.substring(2, msgRes.length()).split("\\|\\|\\|");
					// array 0=nome, 1=email, 2=password, 3=id
					db.userInsert(array[0], array[1], array[2], Integer.parseInt(array[3]));

					reg.setVisibility(View.GONE);
					login.setVisibility(View.GONE);
					regok.setVisibility(View.VISIBLE);
					regTestoOk.setText(R.string.fraseSLogin);

					break;
				}
				case MESSAGE_LOGIN_FAIL: {
					Toast.makeText(RacetimePro.this, R.string.wrongPsw, Toast.LENGTH_LONG).show();
					break;
				}
				case MESSAGE_LOGIN_SERVER_ERROR: {
					String reply = (String) message.obj;
					Toast.makeText(RacetimePro.this, "Server error :" + reply, Toast.LENGTH_LONG).show();
					break;
				}
			}

			// Runs after every code, including one that matches no case, so the dialog opened by
			// the request is closed.
			progressDialog.hide();
			progressDialog.dismiss();
		}
	};

	/**
	 * Binds the views, opens the database and reads the device id. The form mode is chosen later,
	 * in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro);

		db = new DatabaseHandler(this);

		nome = (EditText) findViewById(R.id.txNome);
		email = (EditText) findViewById(R.id.txEmail);
		emailLogin = (EditText) findViewById(R.id.txEmailLogin);
		password = (EditText) findViewById(R.id.txPsw);
		password2 = (EditText) findViewById(R.id.txPsw2);
		passwordLogin = (EditText) findViewById(R.id.txPswLogin);
		vecchiaPassword = (EditText) findViewById(R.id.txVecchiaPassword);

		pri = (CheckBox) findViewById(R.id.checkPri);
		regok = (RelativeLayout) findViewById(R.id.regOk);
		regTestoOk = (TextView) findViewById(R.id.testoRegOk);
		reg = (RelativeLayout) findViewById(R.id.reg);
		login = (RelativeLayout) findViewById(R.id.login);
		psw = (LinearLayout) findViewById(R.id.linearReg2);
		lin = (LinearLayout) findViewById(R.id.proreg);
		out = (TextView) findViewById(R.id.logout);
		intro = (TextView) findViewById(R.id.testoReg);
		intro0 = (TextView) findViewById(R.id.testoReg0);
		sito = (TextView) findViewById(R.id.testoSito);
		regmod = (Button) findViewById(R.id.button1);

		android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

	}

	/**
	 * Hides the success panel on each resume. If a user is stored, it fills the name and email and
	 * switches the form to edit mode with logout and site links.
	 */
	public void onResume() {
		super.onResume();
		regok.setVisibility(View.GONE);
		user = db.getUser();
		if (user[0] != null) {
			logged = true;
			nome.setText(user[0]);
			email.setText(user[1]);
			login.setVisibility(View.GONE);
			psw.setVisibility(View.VISIBLE);
			out.setVisibility(View.VISIBLE);
			pri.setVisibility(View.GONE);
			intro0.setVisibility(View.VISIBLE);
			sito.setVisibility(View.VISIBLE);
			intro.setText(getString(R.string.fraseModifica));
			regmod.setText(getString(R.string.mod));
		}

		// A stored user always gets the horizontal layout; otherwise the layout follows the
		// current orientation.
		if (user[0] != null) {
			landscape();
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				portrait();
			} else {
				landscape();
			}
		}
	}

	/**
	 * Applies the same layout rule as onResume on rotation, using the cached user instead of
	 * re-reading the database.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (user[0] != null) {
			landscape();
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				portrait();
			} else {
				landscape();
			}
		}
	}

	/**
	 * The vertical layout stacks the form's sections.
	 */
	private void portrait() {
		lin.setOrientation(LinearLayout.VERTICAL);
	}

	private void landscape() {
		lin.setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Opens the privacy page whose address is a string resource.
	 */
	public void webprivacy(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.linkp)));
		startActivity(webIntent);
	}

	public void linksito(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.timingapp.example/riders/"));
		startActivity(webIntent);
	}

	/**
	 * Uses logged to choose between registering a new account and editing the stored one.
	 */
	public void registra(View view) {

		// The checks run in order, and the first one that fails shows its toast and returns.
		// Mismatched passwords are therefore reported before an empty name, and the privacy box is
		// checked last.
		if (logged == false) {
			// validazione

			if (!password.getText().toString().equals(password2.getText().toString())) {
				Toast.makeText(this, R.string.pswMatch, Toast.LENGTH_LONG).show();
				return;
			}

			if (nome.getText().toString().equals("")) {
				Toast.makeText(this, R.string.insName, Toast.LENGTH_LONG).show();
				return;

			}
			if (password.getText().toString().length() < 8) {
				Toast.makeText(this, R.string.pswLength, Toast.LENGTH_LONG).show();
				return;
			}
			if (password.getText().toString().equals("")) {
				Toast.makeText(this, R.string.insPsw, Toast.LENGTH_LONG).show();
				return;

			}
			if (email.getText().toString().equals("")) {
				Toast.makeText(this, R.string.insEmail, Toast.LENGTH_LONG).show();
				return;

			}
			if (password2.getText().toString().equals("")) {
				Toast.makeText(this, R.string.reinsPsw, Toast.LENGTH_LONG).show();
				return;

			}
			if (!isEmailValid(email.getText().toString())) {
				Toast.makeText(this, R.string.insValidEmail, Toast.LENGTH_LONG).show();
				return;
			}

			if (pri.isChecked() == false) {
				Toast.makeText(this, R.string.insPrivacy, Toast.LENGTH_LONG).show();
				return;
			}

			// visualizza spinner
			progressDialog = new ProgressDialog(this);
			// A new dialog is assigned for each request; handler closes whichever dialog the field
			// holds when the reply arrives.
			progressDialog.setTitle("Creating Account");
			progressDialog.setMessage(this.getString(R.string.attendere));
			progressDialog.show();

			// The network call runs off the main thread. The thread reads the form values from the
			// EditTexts when it runs.
			new Thread() {
				public void run() {
					HttpClient client = new DefaultHttpClient();
					try {

						HttpPost post = new HttpPost("https://www.timingapp.example/riders/registra.php");
						// The 2 is only an initial capacity; the list grows to hold five pairs.
						List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
						pairs.add(new BasicNameValuePair("nome", nome.getText().toString()));
						pairs.add(new BasicNameValuePair("password", password.getText().toString()));
						pairs.add(new BasicNameValuePair("email", email.getText().toString()));
						pairs.add(new BasicNameValuePair("idtelefono", android_id));
						pairs.add(new BasicNameValuePair("lang", getString(R.string.lang)));
						post.setEntity(new UrlEncodedFormEntity(pairs));

						HttpResponse response = client.execute(post);
						String result = EntityUtils.toString(response.getEntity());
						Message msg;
						// A reply starting with "OK" is a success and carries the full reply. An
						// exact "email presente" means the email is already registered. Any other
						// text goes to the server-error toast.
						if (result.startsWith("OK")) {
							msg = Message.obtain(handler, MESSAGE_REGISTRATION_OK, result);
							handler.sendMessage(msg);
						} else if (result.equals("email presente")) {
							msg = Message.obtain(handler, MESSAGE_REGISTRATION_EMAIL_PRESENT);
							handler.sendMessage(msg);
						} else {
							msg = Message.obtain(handler, MESSAGE_REGISTRATION_SERVER_ERROR, result);
							handler.sendMessage(msg);
						}
					} catch (ClientProtocolException e) {
						Message msg = Message.obtain(handler, MESSAGE_REGISTRATION_SERVER_ERROR, e.getMessage());
						handler.sendMessage(msg);
					} catch (IOException e) {
						Message msg = Message.obtain(handler, MESSAGE_REGISTRATION_SERVER_ERROR, e.getMessage());
						handler.sendMessage(msg);
					}
					// Reached after the try block completes or after a caught exception, so the
					// connection manager is shut down in both cases.
					client.getConnectionManager().shutdown();
				}
			}.start();

		} else {
			// modifica
			if (!password.getText().toString().equals(password2.getText().toString())) {
				Toast.makeText(this, R.string.pswMatch, Toast.LENGTH_LONG).show();
				return;
			}
			if (nome.getText().toString().equals("")) {
				Toast.makeText(this, R.string.insName, Toast.LENGTH_LONG).show();
				return;
			}

			// When the old-password field is empty, the new password is not checked, so the name
			// and email can be changed with the password fields left blank.
			if (!vecchiaPassword.getText().toString().equals("")) {
				if (password.getText().toString().length() < 8) {
					Toast.makeText(this, R.string.pswLength, Toast.LENGTH_LONG).show();
					return;
				}
			}

			if (!vecchiaPassword.getText().toString().equals("")) {
				if (password.getText().toString().equals("")) {
					Toast.makeText(this, R.string.insPsw, Toast.LENGTH_LONG).show();
					return;
				}
			}

			if (email.getText().toString().equals("")) {
				Toast.makeText(this, R.string.insEmail, Toast.LENGTH_LONG).show();
				return;
			}
			if (!isEmailValid(email.getText().toString())) {
				Toast.makeText(this, R.string.insValidEmail, Toast.LENGTH_LONG).show();
				return;
			}

			// visualizza spinner
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Editing Account");
			progressDialog.setMessage(this.getString(R.string.attendere));
			progressDialog.show();

			new Thread() {
				public void run() {
					HttpClient client = new DefaultHttpClient();
					try {

						HttpPost post = new HttpPost("https://www.timingapp.example/riders/modifica.php");
						List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
						pairs.add(new BasicNameValuePair("nome", nome.getText().toString()));
						pairs.add(new BasicNameValuePair("password", password.getText().toString()));
						// The "password2" parameter carries the old password, not the
						// confirmation; the reply "password errata" maps to the wrong-password
						// toast.
						pairs.add(new BasicNameValuePair("password2", vecchiaPassword.getText().toString()));
						// The server id loaded by onResume identifies the account to edit.
						pairs.add(new BasicNameValuePair("id", user[3]));
						pairs.add(new BasicNameValuePair("email", email.getText().toString()));
						pairs.add(new BasicNameValuePair("idtelefono", android_id));
						post.setEntity(new UrlEncodedFormEntity(pairs));

						HttpResponse response = client.execute(post);
						String result = EntityUtils.toString(response.getEntity());
						Message msg;
						if (result.startsWith("OK")) {
							msg = Message.obtain(handler, MESSAGE_EDIT_OK, result);
							handler.sendMessage(msg);
						} else if (result.equals("password errata")) {
							msg = Message.obtain(handler, MESSAGE_EDIT_WRONG_PASSWORD);
							handler.sendMessage(msg);
						} else {
							msg = Message.obtain(handler, MESSAGE_EDIT_SERVER_ERROR, result);
							handler.sendMessage(msg);
						}
					} catch (ClientProtocolException e) {
						Message msg = Message.obtain(handler, MESSAGE_EDIT_SERVER_ERROR, e.getMessage());
						handler.sendMessage(msg);
					} catch (IOException e) {
						Message msg = Message.obtain(handler, MESSAGE_EDIT_SERVER_ERROR, e.getMessage());
						handler.sendMessage(msg);
					}
					client.getConnectionManager().shutdown();
				}
			}.start();
		}
	}

	/**
	 * Validates the login fields in order, then posts them on a worker thread. "not found" maps to
	 * the wrong-password toast; an "OK" reply carries the account fields that handler stores.
	 */
	public void login(View view) {

		if (passwordLogin.getText().toString().length() < 8) {
			Toast.makeText(this, R.string.pswLength, Toast.LENGTH_LONG).show();
			return;
		}
		if (passwordLogin.getText().toString().equals("")) {
			Toast.makeText(this, R.string.insPsw, Toast.LENGTH_LONG).show();
			return;

		}
		if (emailLogin.getText().toString().equals("")) {
			Toast.makeText(this, R.string.insEmail, Toast.LENGTH_LONG).show();
			return;

		}
		if (!isEmailValid(emailLogin.getText().toString())) {
			Toast.makeText(this, R.string.insValidEmail, Toast.LENGTH_LONG).show();
			return;
		}
		// visualizza spinner
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Logging tour");
		progressDialog.setMessage(this.getString(R.string.attendere));
		progressDialog.show();

		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {

					HttpPost post = new HttpPost("https://www.timingapp.example/riders/loginApp.php");
					List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
					pairs.add(new BasicNameValuePair("password", passwordLogin.getText().toString()));
					pairs.add(new BasicNameValuePair("email", emailLogin.getText().toString()));
					pairs.add(new BasicNameValuePair("idtelefono", android_id));
					post.setEntity(new UrlEncodedFormEntity(pairs));

					HttpResponse response = client.execute(post);
					String result = EntityUtils.toString(response.getEntity());
					Message msg;
					if (result.startsWith("OK")) {
						msg = Message.obtain(handler, MESSAGE_LOGIN_OK, result);
						handler.sendMessage(msg);
					} else if (result.equals("not found")) {
						msg = Message.obtain(handler, MESSAGE_LOGIN_FAIL);
						handler.sendMessage(msg);
					} else {
						msg = Message.obtain(handler, MESSAGE_LOGIN_SERVER_ERROR, result);
						handler.sendMessage(msg);
					}
				} catch (ClientProtocolException e) {
					Message msg = Message.obtain(handler, MESSAGE_LOGIN_SERVER_ERROR, e.getMessage());
					handler.sendMessage(msg);
				} catch (IOException e) {
					Message msg = Message.obtain(handler, MESSAGE_LOGIN_SERVER_ERROR, e.getMessage());
					handler.sendMessage(msg);
				}
				client.getConnectionManager().shutdown();
			}
		}.start();
	}

	/**
	 * Clears the stored user and re-reads user, so later rotations apply the logged-out rule.
	 * Restores the registration form, and resets logged so the next registra call registers a new
	 * account.
	 */
	public void logout(View view) {
		db.userLogout();
		user = db.getUser();
		regok.setVisibility(View.GONE);
		logged = false;
		nome.setText("");
		email.setText("");
		login.setVisibility(View.VISIBLE);
		psw.setVisibility(View.GONE);
		out.setVisibility(View.GONE);
		pri.setVisibility(View.VISIBLE);
		intro0.setVisibility(View.GONE);
		sito.setVisibility(View.GONE);
		intro.setText(getString(R.string.fraseRegistrazione));
		regmod.setText(getString(R.string.reg));
	}

	/**
	 * Closes the screen from the success panel.
	 */
	public void pressOk(View view) {
		finish();
	}

	/**
	 * Opens the password-reset page, passing the language code from the string resources.
	 */
	public void forget(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
		    Uri.parse("https://www.timingapp.example/riders/respassword.php?lang=" + getString(R.string.lang)));
		startActivity(intent);
	}

	/**
	 * Uses Android's email pattern; matches() requires the whole string to fit, so an empty string
	 * fails.
	 */
	private boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
