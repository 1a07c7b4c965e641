/*
 * Shows a dialog-themed screen with two HTML texts read from the app's assets: the about text,
 * always visible, and the legal text, inside a container that a button toggles. readAssetTextFile
 * turns each asset into a string, and onCreate renders and linkifies it. The click listener keeps
 * the button label, the container visibility and mLegalShown in step. Any touch that no child view
 * consumes closes the screen.
 */
package com.solbelix.vex2014;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class About extends Activity {
    private static final String ABOUT_FILENAME = "about.html";
    private static final String LEGAL_FILENAME = "legal.html";
    private ScrollView mAboutScrollView;
    private TextView mAboutText;
    private LinearLayout mLegalContainer;
    private TextView mLegalText;
    private Button mLegalButton;
    /**
     * Tracks whether the legal container is visible; it starts false to match the GONE set in
     * onCreate.
     */
    private Boolean mLegalShown = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        // The theme has to be applied before super.onCreate and setContentView so that the views
        // are inflated with it.
        setTheme(Vex2014Activity.DIALOG_THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        mAboutScrollView = (ScrollView)findViewById(R.id.about_scrollview);
        mAboutText = (TextView)findViewById(R.id.about_content);
        mAboutText.setText(Html.fromHtml(readAssetTextFile(ABOUT_FILENAME)));
        mAboutText.setLinkTextColor(Color.BLUE);
        Linkify.addLinks(mAboutText, Linkify.ALL);
        
        mLegalContainer = (LinearLayout)findViewById(R.id.about_legal_container);
        mLegalText = (TextView)findViewById(R.id.about_legal);
        mLegalButton = (Button)findViewById(R.id.about_legal_button);
        // Fill in the text values and linkify
        mLegalText.setText(Html.fromHtml(readAssetTextFile(LEGAL_FILENAME)));
        mLegalText.setLinkTextColor(Color.BLUE);
        Linkify.addLinks(mLegalText, Linkify.ALL);
        // Hide the container to start
        mLegalContainer.setVisibility(View.GONE);
        mLegalButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
        	{
                if(mLegalShown == false) {
                	mLegalButton.setText(getString(R.string.about_hide_legal));
                	// Resets the scroll position to the top each time the legal text is opened
                	// again.
                	mLegalContainer.scrollTo(0, 0);
                	mLegalContainer.setVisibility(View.VISIBLE);
                }
                else {
                	mLegalButton.setText(getString(R.string.about_show_legal));
                	mLegalContainer.setVisibility(View.GONE);
                }
                // The flag is flipped after either branch, so the next click takes the other one.
                mLegalShown = !mLegalShown;
        	}
        });
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity's onTouchEvent only receives touches that no child view consumed, such as
        // those on the background, and each one finishes the activity; returning true marks the
        // event as handled.
        super.onTouchEvent(event);
        finish();
        return true;
    }
    
    public String readAssetTextFile(String filename) {
    	InputStream in=null;
        InputStreamReader inputStreamReader=null;
        try {
                in = getAssets().open(filename);
                inputStreamReader = new InputStreamReader(in);
        } catch (IOException e) {
        	// A missing asset yields null instead of throwing, and a read error further down does
        	// the same.
        	return null;
        }
        BufferedReader buf= new BufferedReader(inputStreamReader);
        String line=null;        
        StringBuilder text= new StringBuilder();
        try {
                // readLine strips line terminators and nothing is added between lines, so the page
                // layout depends on the HTML tags alone.
                while( (line = buf.readLine()) != null)
                        text.append(line);
        } catch (IOException e) {
        	return null;
        } finally {
        	// Also closes inputStreamReader and the asset stream under it.
        	try {
        		buf.close();
        	} catch (IOException e) {
        		// No op
        	}
        }
        return text.toString();
    }
}
