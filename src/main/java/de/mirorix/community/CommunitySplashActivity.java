/*
 * Splash screen offering skip, register and login. Skip opens MainActivity alone; register and
 * login start MainActivity with CommunityActivity on top and pass a FIRST_FRAGMENT extra that
 * picks the first screen. Every branch finishes the splash, so back does not return to it.
 */
package de.mirorix.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Activity to display the community splash screen with different login options.
 */
public class CommunitySplashActivity extends AppCompatActivity implements View.OnClickListener
{
	private Button skipButton;
	private Button registerButton;
	private Button loginButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community_splash);

		skipButton = (Button) findViewById(R.id.community_splash_btn_skip);
		skipButton.setOnClickListener(this);
		registerButton = (Button) findViewById(R.id.community_splash_btn_register);
		registerButton.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.community_splash_btn_login);
		loginButton.setOnClickListener(this);


	}

	@Override
	public void onClick(View v)
	{
		// Buttons are told apart by reference because one listener instance serves all three.
		if(v == skipButton)
		{
			// start main activity
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		else if(v == registerButton)
		{
			// start main activity and community activity with register fragment
			Intent i = new Intent(this, CommunityActivity.class);
			i.putExtra("FIRST_FRAGMENT", CommunityActivity.StartScreen.REGISTER);
			// startActivities places MainActivity beneath CommunityActivity, so leaving the
			// community screen lands in MainActivity.
			startActivities(new Intent[] { new Intent(this, MainActivity.class), i });
			finish();
		}
		else if(v == loginButton)
		{
			// start main activity and community activity with login fragment
			Intent i = new Intent(this, CommunityActivity.class);
			i.putExtra("FIRST_FRAGMENT", CommunityActivity.StartScreen.LOGIN);
			startActivities(new Intent[] { new Intent(this, MainActivity.class), i });
			finish();
		}
	}
}
