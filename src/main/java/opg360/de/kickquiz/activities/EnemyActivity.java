/*
 * Shows a screen that draws a random opponent. Each tap on newEnemy resets the image and name,
 * then slides the placeholder image sideways in repeated runs. When the animation ends, the enemy
 * picture and a name from Helper.GetRandomName are shown. Back closes the screen and the search
 * icon opens SearchActivity.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class EnemyActivity extends Activity {

    Context context;
    ImageView randomImage;
    ImageView newEnemy;
    ImageView back,search;
    TextView enemyTV,tvEnemy,tvDraw,tvFan,nameEnemy;
    LinearLayout llImages;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enemy_activity);
        context = this;
        tvEnemy = (TextView)findViewById(R.id.tvEnemy);
        tvEnemy.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        tvDraw = (TextView)findViewById(R.id.tvDraw);
        tvDraw.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        enemyTV = (TextView)findViewById(R.id.enemyTV);
        enemyTV.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        nameEnemy = (TextView)findViewById(R.id.nameEnemy);
        nameEnemy.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        // Placeholder name shown until a draw finishes.
        nameEnemy.setText(". . .");
        tvFan = (TextView)findViewById(R.id.tvFan);
        tvFan.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search = (ImageView)findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,SearchActivity.class));
            }
        });

        newEnemy = (ImageView)findViewById(R.id.newEnemy);
        randomImage = (ImageView)findViewById(R.id.randomImage);
        randomImage.setImageDrawable(getResources().getDrawable(R.drawable.random));
        newEnemy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateImages();
            }
        });
    }

    /**
     * Resetting image and name first makes each tap, including repeats, start again from the
     * placeholder state.
     */
    public void animateImages(){
        randomImage.setImageDrawable(getResources().getDrawable(R.drawable.random));
        nameEnemy.setText(". . .");
        // Moves the image from its own position 1500 pixels to the right along x, with no vertical
        // movement.
        TranslateAnimation animation = new TranslateAnimation(0, 1500, 0, 0);
        // Each run lasts 200 ms; with repeat count 10 there are 11 runs, about 2.2 seconds in all.
        animation.setDuration(200);
        animation.setRepeatCount(10);
        animation.setRepeatMode(10);
        // With fill-after off, the image jumps back to its layout position when the animation ends
        // instead of staying off to the right.
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once after the last repeat, so the enemy image and the new name appear only
                // when the motion stops.
                randomImage.setImageDrawable(getResources().getDrawable(R.drawable.enemy));
                String enemy = Helper.GetRandomName();
                nameEnemy.setText(enemy);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        randomImage.startAnimation(animation);
    }
}
