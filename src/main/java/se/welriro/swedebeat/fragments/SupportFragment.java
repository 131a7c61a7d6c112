/*
 * Shows the support page in a WebView, loading the URL from the support_url string resource. An
 * indeterminate progress dialog covers the load until the page finishes. A main-frame error swaps
 * in a blank page, so the dialog still goes away. onAttach sets portrait under MainActivity and
 * keeps a NewsItemCallback when the host implements one. The ArrayAdapter built in onCreate
 * renders NewsItem rows from mNewsItems, each with a header, preamble and cover drawable.
 */
package se.welriro.swedebeat.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.NewsItem;
import se.welriro.swedebeat.util.Utils;

public class SupportFragment extends BaseFragment {

    private static final String TAG = "se.welriro.swedebeat.fragments.SupportFragment";
    private JSONArray mData;
    private List<NewsItem> mNewsItems;
    private ArrayAdapter<NewsItem> mAdapter;
    private Executor mExecutor = Executors.newFixedThreadPool(3);
    private NewsItemCallback callback;
    private ProgressDialog mProgressDialog;

    public interface NewsItemCallback {
        void onNewsItemSelected(JSONObject newsItem);
    }

    public static SupportFragment newInstance() {
        SupportFragment fragment = new SupportFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mNewsItems = new ArrayList<>();
        // The adapter holds mNewsItems itself, so items added to that list appear after
        // notifyDataSetChanged. Each row looks its views up again on every bind.
        mAdapter = new ArrayAdapter<NewsItem>(getActivity(), R.layout.news_list_item, mNewsItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from
                            (getActivity()).inflate(R.layout.news_list_item, parent, false);
                }

                TextView header = convertView.findViewById(R.id.item_header);
                TextView preamble = convertView.findViewById(R.id.item_preamble);
                ImageView cover = convertView.findViewById(R.id.item_image);

                NewsItem item = getItem(position);
                header.setText(item.mHeader);
                preamble.setText(item.mPreamble);
                cover.setImageDrawable(item.mCover);
                return convertView;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_news, container, false);
        WebView wv = view.findViewById(R.id.newsWebView);
        // The dialog is built once per fragment instance and reused when the view is rebuilt. It
        // is shown before loading starts.
        if (null == mProgressDialog){
            mProgressDialog = Utils.createEmptyProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
        wv.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                // hide() keeps the dialog so the next view can show it again. onDestroy dismisses
                // it for good.
                mProgressDialog.hide();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing blanks it, not an image or script of it. Loading
                // about:blank also ends in onPageFinished, so the dialog is hidden after an error
                // too.
                if (request.isForMainFrame()) view.loadUrl("about:blank");
            }
        });
        wv.loadUrl(getActivity().getString(R.string.support_url));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here removes the dialog's window along with the fragment, which hide() alone
        // does not do.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This screen has no options menu of its own.
        setHasOptionsMenu(false);

        if(context instanceof MainActivity) {
            ((MainActivity) context).enableBackNavigation(false);
            ((MainActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(context instanceof NewsItemCallback) {
            this.callback = (NewsItemCallback) context;
        }
    }
}
