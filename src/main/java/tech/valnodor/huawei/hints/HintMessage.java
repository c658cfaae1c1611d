/*
 * Shows hint cards inside container views already present in the activity's layout and reports the
 * user's answer to a MessageInterface. The static show entry points check SharedPreferences flags
 * for the photo and video hints, pack the type into a Bundle, and hand it to a new instance. That
 * instance's show(Activity, Bundle) fills in the texts, images and click handlers. The listener
 * lives in a static field, so every instance and the static dismiss share it until destroy clears
 * it. The photo hint has two pages: the first tap that would close it switches the card to the
 * whole-photo page instead.
 */
package tech.valnodor.huawei.hints;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.view.MessageInterface;

public class HintMessage {

    /**
     * These are the hint kinds read from EXTRA_TYPE. Any value other than TYPE_PHOTO or TYPE_VIDEO
     * gets the stop-question layout, so TYPE_STOP and TYPE_WHOLE passed in directly both end up
     * there.
     */
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_WHOLE = 2;
    public static final int TYPE_STOP = 0;
    public static final int TYPE_VIDEO = 3;

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PHOTO_X = "photo_x";
    public static final String EXTRA_PHOTO_Y = "photo_y";
    /**
     * This field is static, so setOnAnswerListener on any instance replaces the listener for all
     * instances and for the static dismiss. It stays set until destroy or the next show.
     */
    static MessageInterface messageInterface;
    /**
     * Holds the page currently shown. It starts as the requested type and becomes TYPE_WHOLE once
     * the photo hint moves to its second page.
     */
    private int type;
    private ImageView image;
    private TextView title;
    private TextView subtitle;
    private TextView gotit;
    private TextView yes;
    private TextView no;
    private View mainContainer;
    private View photoButton;
    private View messageContainer;
    /**
     * Assigned only on the photo path. dismiss calls it whenever type is TYPE_PHOTO, which can
     * only happen after that path has set it.
     */
    private View.OnClickListener onNextMessageClick;

    public static void destroy() {
        messageInterface = null;
    }

    /**
     * Every tap that closes the card ends up here. On the photo page it switches to the
     * whole-photo page instead of hiding, and that switch sets type to TYPE_WHOLE. Example:
     * tapping the backdrop once shows the second page; tapping again hides the container and fires
     * onDismiss.
     */
    private void dismiss() {
        if (type == TYPE_PHOTO) {
            onNextMessageClick.onClick(null);
        } else {
            mainContainer.setVisibility(View.INVISIBLE);
            if (messageInterface != null) messageInterface.onDismiss();
        }
    }

    /**
     * TYPE_PHOTO and TYPE_VIDEO appear only once per stored flag. The flag is written before the
     * card is shown, and later calls skip the card and call onYesClicked at once, so the listener
     * must be non-null there. Example: the first show(a, TYPE_VIDEO, l) stores
     * MESSAGE_SHOWN_VIDEO=true and shows the card; a second call only runs l.onYesClicked(). Other
     * types show on every call.
     */
    public static void show(Activity activity, int type, MessageInterface messageInterface) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (type == TYPE_PHOTO) {
            boolean brushShown = prefs.getBoolean("MESSAGE_SHOWN", false);
            if (!brushShown) {
                prefs.edit().putBoolean("MESSAGE_SHOWN", true).apply();
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_TYPE, type);
                show(activity, messageInterface, bundle);
            } else {
                messageInterface.onYesClicked();
            }
        } else if (type == TYPE_VIDEO) {
            boolean videoShown = prefs.getBoolean("MESSAGE_SHOWN_VIDEO", false);
            if (!videoShown) {
                prefs.edit().putBoolean("MESSAGE_SHOWN_VIDEO", true).apply();
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_TYPE, type);
                show(activity, messageInterface, bundle);
            } else {
                messageInterface.onYesClicked();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_TYPE, type);
            show(activity, messageInterface, bundle);
        }
    }

    /**
     * Writes the shared static field, not per-instance state.
     */
    public void setOnAnswerListener(MessageInterface listener) {
        messageInterface = listener;
    }

    /**
     * Looks up only the hint_message container, not the photo/video one. It notifies the listener
     * even when that container is absent.
     */
    public static void dismiss(Activity activity) {
        final View mainContainer = activity.findViewById(R.id.hint_message);
        if (mainContainer != null) {
            mainContainer.setVisibility(View.INVISIBLE);
        }
        if (messageInterface != null) messageInterface.onDismiss();
    }


    @SuppressLint("ClickableViewAccessibility")
    public void show(final Activity activity, Bundle args) {
        // Photo and video hints share one container; every other type uses hint_message. If the
        // chosen container is absent, nothing is shown and no listener is ever attached.
        type = args.getInt(EXTRA_TYPE);
        if (type == TYPE_PHOTO || type == TYPE_VIDEO) {
            mainContainer = activity.findViewById(R.id.hint_message_photo);
        } else {
            mainContainer = activity.findViewById(R.id.hint_message);
        }
        if (mainContainer != null) {

            // A tap on the card's backdrop counts as a dismissal, so the photo-page rule in
            // dismiss applies to it too.
            mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mainContainer.setVisibility(View.VISIBLE);
            mainContainer.bringToFront();

            // Views are looked up inside the chosen container, so each container must hold the
            // yes, no and got-it buttons plus the title, subtitle, image, message-container and
            // photo-button views. The buttons get their listeners immediately after lookup.
            yes = mainContainer.findViewById(R.id.message_yesbuton);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageInterface != null) messageInterface.onYesClicked();
                    dismiss();
                }
            });

            // Optional text view of the yes button; not every layout has it
            View buttonText = mainContainer.findViewById(R.id.message_yesbuton_text);
            if(buttonText != null) {
                // Calls onYesClicked and then dismiss. On the photo page, the dismiss advances to
                // the second page rather than closing the card.
                buttonText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (messageInterface != null) messageInterface.onYesClicked();
                        dismiss();
                    }
                });
            }

            no = mainContainer.findViewById(R.id.message_nobutton);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageInterface != null) messageInterface.onNoClicked();
                    dismiss();
                }
            });
            // Only closes the card; neither onYesClicked nor onNoClicked is called, just onDismiss
            // through dismiss.
            gotit = mainContainer.findViewById(R.id.message_gotitbuton);
            gotit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            title = mainContainer.findViewById(R.id.message_title);
            subtitle = mainContainer.findViewById(R.id.message_subtitle);
            image = mainContainer.findViewById(R.id.message_image);
            messageContainer = mainContainer.findViewById(R.id.message_container);
            photoButton = mainContainer.findViewById(R.id.message_photobutton);


            // First photo page: only the next-step button is visible. The subtitle gets a top
            // padding from hintmessage_subtitle_margin, which the video branch sets back to 0
            // because both hints reuse the same views.
            if (type == TYPE_PHOTO) {
                photoButton.setVisibility(View.VISIBLE);
                messageContainer.setBackgroundResource(R.drawable.cameracpp_message_bg_arrow);
                yes.setText(activity.getResources().getText(R.string.school_next_step));
                yes.setVisibility(View.VISIBLE);
                no.setVisibility(View.INVISIBLE);
                gotit.setVisibility(View.INVISIBLE);
                title.setText(activity.getResources().getText(R.string.cameracpp_message_photo_title));
                subtitle.setText(activity.getResources().getText(R.string.cameracpp_message_photo_subtitle));
                title.setGravity(Gravity.CENTER);
                subtitle.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                subtitle.setPadding(0, (int) activity.getResources().getDimension(R.dimen.hintmessage_subtitle_margin), 0, 0);
                image.setVisibility(View.VISIBLE);

                image.setImageResource(R.drawable.message_one_tap_image);

                // The second-page texts are resolved now and captured as finals for the listener
                // below.
                final CharSequence nextTitle = activity.getResources().getText(R.string.cameracpp_message_wholephoto_title);
                final CharSequence nextSubtitle = activity.getResources().getText(R.string.cameracpp_message_wholephoto_subtitle);
                // Turns the same card into the whole-photo page. Setting type to TYPE_WHOLE makes
                // the next dismiss actually hide the card, and only the got-it button stays
                // visible.
                onNextMessageClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        type = TYPE_WHOLE;

                        no.setVisibility(View.INVISIBLE);
                        yes.setVisibility(View.INVISIBLE);
                        gotit.setVisibility(View.VISIBLE);
                        subtitle.setGravity(Gravity.CENTER);
                        subtitle.setPadding(0, 0, 0, 0);

                        title.setText(nextTitle);
                        subtitle.setText(nextSubtitle);
                        image.setImageResource(R.drawable.message_longtap_image);
                    }
                };
                // Replaces the yes handler attached above. On the photo page, yes therefore
                // advances to the second page and does not call onYesClicked.
                yes.setOnClickListener(onNextMessageClick);
            } else if (type == TYPE_VIDEO) {
                ((BaseActivity) activity).sendScreenEvent("first_timelapse_popup");
                // Single-page video hint, shown right after a screen event that requires the
                // activity to be a BaseActivity. Only got-it is visible, and the padding the photo
                // page may have left is cleared.
                photoButton.setVisibility(View.INVISIBLE);
                messageContainer.setBackgroundResource(R.drawable.cameracpp_message_bg_normal);
                no.setVisibility(View.INVISIBLE);
                yes.setVisibility(View.INVISIBLE);
                gotit.setVisibility(View.VISIBLE);

                title.setText(activity.getResources().getText(R.string.cameracpp_message_video_title));
                subtitle.setText(activity.getResources().getText(R.string.cameracpp_message_video_subtitle));
                title.setGravity(Gravity.CENTER);
                subtitle.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                subtitle.setPadding(0, 0, 0, 0);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.message_take_video_hint);
            } else {
                // Stop question: the image is hidden and its bitmap cleared, the no button is
                // shown with its label, and got-it is hidden. The yes button in this container is
                // never changed here or elsewhere.
                image.setVisibility(View.INVISIBLE);
                image.setImageBitmap(null);

                no.setVisibility(View.VISIBLE);
                no.setText(activity.getResources().getText(R.string.cameracpp_message_no));

                title.setGravity(Gravity.START);
                subtitle.setGravity(Gravity.START);
                gotit.setVisibility(View.INVISIBLE);
                title.setText(R.string.cameracpp_message_stop_title);

                // In the brush screen the subtitle is hidden rather than filled in.
                if (activity instanceof BrushActivity) {
                    subtitle.setVisibility(View.INVISIBLE);
                } else {
                    subtitle.setText(R.string.cameracpp_message_stop_subtitle);
                }

                messageContainer.setBackgroundResource(R.drawable.cameracpp_message_bg_normal);
                photoButton.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Also stores the photo coordinates in the bundle. This path goes straight to the private
     * show, so it bypasses the once-only preference check and the photo or video card appears on
     * every call.
     */
    public static void show(Activity activity, int type, MessageInterface messageInterface, float photoX, float photoY) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);
        args.putFloat(EXTRA_PHOTO_X, photoX);
        args.putFloat(EXTRA_PHOTO_Y, photoY);
        show(activity, messageInterface, args);
    }


    /**
     * Each call builds a new instance. The listener is stored in the shared static field before
     * show runs, so the click handlers see it.
     */
    private static void show(Activity activity, MessageInterface messageInterface, Bundle bundle) {
        HintMessage message = new HintMessage();
        message.setOnAnswerListener(messageInterface);
        message.show(activity, bundle);
    }
}
