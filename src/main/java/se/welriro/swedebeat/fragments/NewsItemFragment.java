/*
 * Shows one news entry in a WebView, built as an HTML page from the JSON object passed to
 * newInstance(). setData keeps the object both in a field and, as a string, in the arguments, so
 * onCreateView can rebuild it after the system recreates the fragment. The page shows the image,
 * title, summary and description, each taken from a URL-decoded JSON field.
 */
package se.welriro.swedebeat.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;

public class NewsItemFragment extends UpNavFragment
{
    private static final String TAG = MainActivity.class.getName();
    private JSONObject mData;

    public static NewsItemFragment newInstance(JSONObject object)
    {
        NewsItemFragment newsItemFragment = new NewsItemFragment();
        newsItemFragment.setData(object);
        return newsItemFragment;
    }

    public void setData(JSONObject data)
    {
        mData = data;
        // Kept in the arguments too, which a fragment that the system makes again gets back.
        Bundle arguments = new Bundle();
        arguments.putString("data", data.toString());
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news_item, container, false);

        WebView webView = view.findViewById(R.id.news_web_view);

        // The field is null after recreation, so the object is parsed back from the arguments; if
        // parsing fails there is nothing to show and the empty view is returned.
        if (mData == null && getArguments() != null)
        {
            try
            {
                mData = new JSONObject(getArguments().getString("data"));
            } catch (JSONException e)
            {
                Log.e(TAG, "Error parsing json", e);
            }
        }
        if (mData == null)
        {
            return view;
        }

        try
        {
            // The asset base URL lets the relative font path resolve to fonts/Exo-Regular.ttf in
            // the app's assets, and the image URL is the news image base plus the decoded
            // image_430 value. A missing key throws before the page loads, which leaves the
            // WebView blank.
            webView.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html><html><head><style>@font-face{font-family:'Exo';src:url('fonts/Exo-Regular.ttf');}html, " +
                    "body{max-width:100%; margin: 5px;}*{font-family: Exo;}img{max-width:215px; height:215px;" +
                    "margin:0 auto;display:block;}</style></head><body><img src=\"" + getString(R.string.news_image_url) + URLDecoder.decode(mData.getString("image_430"), "UTF-8") + "\">" +
                    "</br>" + URLDecoder.decode(mData.getString("title"), "UTF-8") + "</br>" +
                    URLDecoder.decode(mData.getString("summary"), "UTF-8") + "</br>" +
                    URLDecoder.decode(mData.getString("description"), "UTF-8") + "</br>" +
                    "</body></html>", "text/html", "utf-8", null);
        } catch (JSONException e)
        {
            Log.e(TAG, "Error getting content from JSONObject", e);
        } catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, "Error url decoding", e);
        }

        return view;
    }

    @Override
    public void onAttach(Context activity)
    {
        // After the super call, the host is cast to MainActivity unconditionally, so this fragment
        // must be attached only there.
        super.onAttach(activity);
        ((MainActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setHasOptionsMenu(false);
    }
}
