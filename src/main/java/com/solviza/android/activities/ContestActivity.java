/*
 * Shows one contest promotion and lets the user enter it, either by inviting friends over SMS or,
 * when no SMS app exists, by entering directly. The promotion comes from a JSON "Contest" extra or
 * is fetched by id through ContestBuilder, and the activity finishes when neither gives one.
 * setViews fills the screen and assigns the button, dismiss view and entry task, so it must run
 * before any click or invite result is handled. onActivityResult finishes the invite path, and
 * both entry paths end by switching the button to "Close" and recording the contest as dismissed
 * in the application.
 */
package com.solviza.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.apptentive.android.sdk.Apptentive;
import com.solviza.android.Extras.Promotion;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.net.AddPromotionPersonSelf;
import com.solviza.android.net.ContestBuilder;
import com.solviza.android.net.ImageQueue;
import com.solviza.android.net.NetDelegate;

import java.util.HashMap;

import ly.count.android.api.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestActivity extends SolvizaActivity {
    /**
     * Tags the InviteActivity launch so onActivityResult can tell its result apart.
     */
    private static final int INVITE_REQUEST_CODE = 0;

    private Button btn;
    private View dismissView;
    private TextView textTop;
    private TextView textBottom;
    private ImageView image;

    private AddPromotionPersonSelf addPromoSelfTask;
    private SolvizaApplication solvizaApplication;
    private Promotion promo;
    /**
     * Stays 0 unless a "PromotionId" extra is present, and only a positive value triggers a fetch.
     */
    private long promoId;
    private ImageQueue mImageQueue;
    /**
     * Is -1 when the intent has no "NotificationId", and the dismiss handler acts on it only when
     * positive.
     */
    private long notificationId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A custom title feature must be requested before setContentView, and its layout set with
        // setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.contest_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_post_title);

        solvizaApplication = getSolvizaApplication();
        Countly.sharedInstance().init(solvizaApplication, "https://cloud.count.ly", solvizaApplication.getString(R.string.countly_api_key_planchat), solvizaApplication.getString(R.string.countly_api_key_app));

        notificationId = getIntent().getLongExtra("NotificationId", -1);
        String clickthruUrl = getIntent().getStringExtra("ClickthruUrl");
        if (clickthruUrl != null) {
            loadClickUrl(clickthruUrl);
        }
        // "Contest" takes precedence over "PromotionId". If its JSON fails to parse, promo stays
        // null and promoId stays 0, so the activity finishes.
        if (getIntent().hasExtra("Contest")) {
            try {
                promo = new Promotion(new JSONObject(getIntent().getStringExtra("Contest")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getIntent().hasExtra("PromotionId")) {
            promoId = getIntent().getLongExtra("PromotionId", -1);
        }

        if (promo != null) {
            setViews();
        } else if (promoId > 0) {
            // Fetches asynchronously and fills the views only when a promotion arrives, otherwise
            // it closes the screen.
            new ContestBuilder(solvizaApplication, null, new NetDelegate<Promotion>() {
                @Override
                public void execute(Promotion p) {
                    if (p != null) {
                        promo = p;
                        setViews();
                    } else {
                        finish();
                    }
                }
            }, promoId).execute();
        } else {
            finish();
        }
    }

    private void setViews() {
        TextView titleView = ((TextView) findViewById(R.id.TextViewCustomTitle));
        titleView.setText(promo.getHeader());

        HashMap<Integer,String> texts = (HashMap<Integer, String>) promo.getTextLines();
        String header = texts.get(1)+" "+texts.get(2);
        textTop = (TextView) findViewById(R.id.contest_text_1);
        textTop.setText(header);
        textBottom = (TextView) findViewById(R.id.contest_text_2);
        textBottom.setText(texts.get(3));
        btn = (Button) findViewById(R.id.contest_button);
        btn.setText(promo.getSubmitButtonText());

        // Invite friends by SMS if the device can send it, otherwise enter only the user
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks whether any activity can handle an "sms:" view intent, which is taken as
                // the device being able to send SMS.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                if (getApplicationContext().getPackageManager().queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    Intent inviteIntent = new Intent(ContestActivity.this, InviteActivity.class);
                    inviteIntent.putExtra("contest_title", promo.getTextLines().get(3));
                    inviteIntent.putExtra("sms_text", promo.getSMSMessage());
                    startActivityForResult(inviteIntent, INVITE_REQUEST_CODE);
                } else {
                    // addPromoSelfTask is assigned near the end of setViews, which completes
                    // before any click can be delivered.
                    addPromoSelfTask.execute(promo.getId());
                    textBottom.setText(getSolvizaApplication().getResources().getString(R.string.contest_no_sms));
                    solvizaApplication.setDismissedContestId(promo.getId());
                    btn.setText("Close");
                    // Replaces the listener so a second tap only closes the screen.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            }
        });

        mImageQueue = ImageQueue.getInstance(getApplicationContext());
        image = (ImageView)findViewById(R.id.contest_image);
        // Passing 0 as both maximum sizes decodes the image at full size. With no error listener,
        // a failed load leaves the image view unchanged.
        ImageRequest request = new ImageRequest(promo.getImageUri(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        image.setVisibility(View.VISIBLE);
                        // Example: a 600x400 view and a 300x150 bitmap give scales 2.0 and 2.67.
                        // Their minimum exceeds 1, so the bitmap is smaller in both directions and
                        // is center-cropped to fill.
                        float scaleX = image.getWidth() / (float) bitmap.getWidth();
                        float scaleY = image.getHeight() / (float) bitmap.getHeight();
                        if (Math.min(scaleX, scaleY) > 1) {
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        // Blur size and shadow offsets are read in dp and rounded to pixels.
                        // addShadow takes height before width.
                        image.setImageBitmap(addShadow(bitmap, image.getHeight(), image.getWidth(),
                                getResources().getColor(R.color.contest_shade),
                                Math.round(dipToPx(getResources().getInteger(R.integer.contest_blur_size))),
                                Math.round(dipToPx(getResources().getInteger(R.integer.contest_shadow_dx))),
                                Math.round(dipToPx(getResources().getInteger(R.integer.contest_shadow_dy)))));
                    }
                }, 0, 0, null, null);
        mImageQueue.addRequestToQueue(request);
        dismissView = findViewById(R.id.contest_dismiss);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Suppresses this notification until the promotion's end time, but only when the
                // screen was opened from one.
                if(notificationId > 0)
                {
                    DataLayer dataLayer = new DataLayer(ContestActivity.this);
                    dataLayer.addNotificationExclusion(notificationId, promo.getEndDateTime());
                }
                solvizaApplication.setDismissedContestId(promo.getId());
                finish();
            }
        });

        // A single entry task serves both the invite path and the no-SMS path.
        addPromoSelfTask = new AddPromotionPersonSelf(solvizaApplication, null, null);

        // Analytics
        if (getIntent().getBooleanExtra("from_notification", false)) {
            // Marks the contest-select event as coming from a notification.
            HashMap<String, String> eventSegments = new HashMap<String, String>();
            eventSegments.put(solvizaApplication.getString(R.string.seg_notification), "yes");
            logEventWithTitle(solvizaApplication.getString(R.string.key_contest_select), eventSegments, promo.getTextLines().get(3));
        }
    }

    /**
     * Converts dp to pixels by screen density, for example 4 dp at density 2.0 gives 8.0 px.
     */
    private float dipToPx(int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Return a bitmap of dstWidth by dstHeight holding bm scaled to fit,
     * with a blurred drop shadow offset by dx, dy.
     *
     * @param bm   bitmap to add shadow
     * @param size blur radius of the shadow in pixels
     * @param dx   X delta of shadow
     * @param dy   Y delta of shadow
     */
    private Bitmap addShadow(Bitmap bm, int dstHeight, int dstWidth, int color,
                             int size, float dx, float dy) {
        // Holds only alpha, so it records the shadow's shape, not its colours.
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        // Shrinks the target by the shadow offset plus blur on every side. For 400x300 with
        // dx=dy=4 and size=8, dst is 376x276, and the shift of 12,12 leaves a 12 px margin all
        // round.
        RectF dst = new RectF(0, 0, dstWidth - 2 * Math.abs(dx) - size * 2, dstHeight - 2 * Math.abs(dy)
                - size * 2);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        scaleToFit.postTranslate(Math.abs(dx) + size, Math.abs(dy) + size);

        // Is the image placement moved by the signed offset, so the shadow falls toward dx, dy.
        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paints the placed image's alpha into the mask.
        maskCanvas.drawBitmap(bm, scaleToFit, paint);
        // SRC_OUT keeps the shifted copy only where the mask is still empty and clears the rest.
        // The mask becomes the shifted silhouette minus the original's, so no shadow sits under
        // the image itself.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        // NORMAL blurs both inside and outside the mask edge by size pixels.
        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        // Reset drops the SRC_OUT transfer mode before the final compositing.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        // An ALPHA_8 bitmap is drawn in the paint's colour, so the blurred mask becomes a shadow
        // of the given colour.
        retCanvas.drawBitmap(mask, 0, 0, paint);
        // Draws the image on top at the same placement the mask was built from.
        retCanvas.drawBitmap(bm, scaleToFit, null);

        // The mask is only needed to build ret, so its pixels are released here.
        mask.recycle();

        return ret;
    }

    protected void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case INVITE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // so only if it returns OK, will we hide the dismiss view
                    int count = intent.getIntExtra("count", 0);
                    // count falls back to 0 when the invite result carries none.
                    logEventWithTitle(solvizaApplication.getString(R.string.key_contest_invite), null, count, promo.getTextLines().get(3));

                    // Enters the user just as the no-SMS path does.
                    addPromoSelfTask.execute(promo.getId());
                    btn.setText("Close");
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    // Replaces the top text with the submit message and hides both the bottom text
                    // and the dismiss control.
                    textTop.setText(promo.getSubmitText());
                    textBottom.setVisibility(View.GONE);
                    dismissView.setVisibility(View.GONE);
                    solvizaApplication.setDismissedContestId(promo.getId());

                    // Flags that the plans rating dialog should be shown and sends the
                    // "trigger_rating" event to Apptentive.
                    solvizaApplication.setShowPlansRatingsDialog(true);
                    Apptentive.engage(this, "trigger_rating");
                }
        }
    }
}
