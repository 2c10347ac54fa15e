/*
 * Shows a splash screen for about 850 milliseconds and then opens MainActivity. onCreate picks the
 * layout, restyles the title text when the application reports isPro(), and sets one of four
 * splash drawables at random. It then starts a background timer thread that launches MainActivity.
 * onPause closes this activity once the next one covers it, so Back does not return to the splash.
 */
package com.obsano.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsano.PanioApplication;
import com.obsano.R;

import java.util.Random;

public class SplashActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // set the the splash layout
            setContentView(R.layout.activity_splash);

            // are we in pro mode?
            PanioApplication application = (PanioApplication) getApplication();
            boolean garmeLin = application.isPro();

            // make corrections to view, if necessary
            if (garmeLin) {

                // get the splash text and change background color
                TextView textView = (TextView) findViewById(R.id.panio_splash_text);
                // Only in this mode is the splash text given a transparent dark backing and the
                // alternate title string; otherwise the layout's own text and background stay.
                textView.setBackground(new ColorDrawable(getResources()
                        .getColor(R.color.garmeLinColorPrimaryDarkTransparent)));
                textView.setText(R.string.panio_pro_title);

            }

            // set a random splash image
            ImageView imageView = (ImageView) findViewById(R.id.panio_splash_image);
            imageView.setImageDrawable(getResources().getDrawable(getSplashImage()));

            // The delay runs on a separate thread so the UI thread stays free to draw the splash
            // while waiting.
            Thread timerThread = new Thread(){
                public void run(){
                    try{
                        sleep(850);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }finally{
                        // Placed in finally so MainActivity still starts if the sleep is
                        // interrupted and cuts the delay short.
                        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                        startActivity(intent);
                    }
                }
            };
            timerThread.start();
        }

        private int getSplashImage() {
            int splashImage = R.drawable.splash1;

            // Each launch draws a fresh index; for example rand 2 selects splash3.
            Random r = new Random();
            // nextInt(4) returns 0, 1, 2 or 3, each with a chance of 1/4.
            int rand = r.nextInt(4);

            switch (rand) {
                case 0:
                    splashImage = R.drawable.splash1;
                    break;
                case 1:
                    splashImage = R.drawable.splash2;
                    break;
                case 2:
                    splashImage = R.drawable.splash3;
                    break;
                case 3:
                    splashImage = R.drawable.splash4;
                    break;
                default:
                    splashImage = R.drawable.splash1;
            }

            return splashImage;
        }

        @Override
        protected void onPause(){
            super.onPause();
            // Finishing on pause removes the splash from the back stack once MainActivity appears,
            // and also if the user leaves during the delay.
            finish();
        }

}
