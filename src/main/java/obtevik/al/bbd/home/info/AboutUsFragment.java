/*
 * Shows three static info texts with selected character ranges set in a bold font. After the
 * layout is inflated, the three TextViews are looked up. Each string resource is wrapped in a
 * SpannableString, given its CustomTypefaceSpan ranges and then set as the text. On every resume
 * the fragment posts a tag event with the localized menu title.
 */
package obtevik.al.bbd.home.info;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.SetFragmentTagEvent;
import obtevik.al.bbd.engine.CustomTypefaceSpan;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;

public class AboutUsFragment extends Fragment {

    private TextView firstInfo, secondInfo, thirdInfo;

    public AboutUsFragment() {
    }

    public static AboutUsFragment newInstance() {
        AboutUsFragment fragment = new AboutUsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started from the fragment's own onCreate, using its context.
        Fabric.with(getContext(), new Crashlytics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on each resume, so the tag and title follow whichever screen was shown last.
        EventBus.getDefault().post(new SetFragmentTagEvent("about_us_ft", getResources().getString(R.string.menu_item_about_us), 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeComponents(view);
        afterInitialization();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initializeComponents(View view) {
        firstInfo = (TextView) view.findViewById(R.id.tvAboutUsFirstInfo);
        secondInfo = (TextView) view.findViewById(R.id.tvAboutUsSecondInfo);
        thirdInfo = (TextView) view.findViewById(R.id.tvAboutUsThirdInfo);
    }

    private void afterInitialization() {
        // The font asset is reached through the activity. While the fragment is detached nothing
        // is styled, and the TextViews keep their layout text.
        if (getActivity() != null) {
            // The bold font is loaded from the app assets once and shared by every span below.
            Typeface sourceSansProBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SourceSansPro-Bold.otf");

            SpannableString sSFirst = new SpannableString(getResources().getString(R.string.about_us_obtevik_info));

            // Span offsets are fixed character positions, not searched text, so every translation
            // of each string must reach at least the end of its ranges, or setSpan throws
            // IndexOutOfBoundsException. Here the first nine characters (0 up to 9) are bold.
            sSFirst.setSpan(new CustomTypefaceSpan("", sourceSansProBold), 0, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            firstInfo.setText(sSFirst);

            SpannableString sSSecond = new SpannableString(getResources().getString(R.string.about_us_bbd_info));

            // Two separate bold ranges, 24 to 43 and 189 to 192, so this string needs at least 192
            // characters.
            sSSecond.setSpan(new CustomTypefaceSpan("", sourceSansProBold), 24, 43, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sSSecond.setSpan(new CustomTypefaceSpan("", sourceSansProBold), 189, 192, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            secondInfo.setText(sSSecond);

            SpannableString sSThird = new SpannableString(getResources().getString(R.string.about_us_obtevik_feedback));

            // As in the first text, the first nine characters are bold.
            sSThird.setSpan(new CustomTypefaceSpan("", sourceSansProBold), 0, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // about_us_obtevik_feedback must be at least 95 characters long for this range.
            sSThird.setSpan(new CustomTypefaceSpan("", sourceSansProBold), 78, 95, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            thirdInfo.setText(sSThird);
        }
    }
}
