/*
 * Shows a list of news items fetched as JSON from the news URL and hands the raw JSON of a tapped
 * item to the host activity. onCreate builds an adapter over mNewsItems. Each onCreateView clears
 * that list, shows a progress dialog and runs a fetch on the fragment's three-thread executor.
 * When the response arrives on the main thread, every entry becomes a NewsItem with a default
 * cover and a separate task loads its real image. mData keeps the array so list positions map back
 * to JSON objects, and onDestroy shuts the executor down.
 */
package se.welriro.swedebeat.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.models.NewsItem;
import se.welriro.swedebeat.util.Utils;

public class NewsFragment extends BaseFragment
{
    private static final String TAG = NewsFragment.class.getName();
    private NewsItemCallback callback;
    private ProgressDialog mProgressDialog;
    /**
     * Only the main fetch uses this pool; cover images go through AsyncTask.execute() instead.
     */
    private Executor mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Filled in the same order as mNewsItems, so a list position indexes the matching JSON object
     * here.
     */
    private JSONArray mData;
    private List<NewsItem> mNewsItems;
    private ArrayAdapter<NewsItem> mAdapter;


    public static NewsFragment newInstance()
    {
        return new NewsFragment();
    }

    public interface NewsItemCallback
    {
        void onNewsItemSelected(JSONObject newsItem);
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // Host setup applies only to MainActivity; callback is set only when the host implements
        // NewsItemCallback and otherwise stays null.
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.disableSearchBox();
            mainActivity.enableBackNavigation(false);

            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setHasOptionsMenu(false);

        if (activity instanceof NewsItemCallback)
        {
            callback = (NewsItemCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mNewsItems = new ArrayList<>();
        mAdapter = new ArrayAdapter<NewsItem>(getActivity(), R.layout.news_list_item, mNewsItems)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Rows are recycled: a new view is inflated only when none is passed in, and every
                // field is rewritten so a reused row shows no stale text or cover.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.news_list_item, parent, false);
                }
                TextView header = convertView.findViewById(R.id.item_header);
                TextView preamble = convertView.findViewById(R.id.item_preamble);
                ImageView image = convertView.findViewById(R.id.item_image);

                NewsItem item = getItem(position);

                header.setText(item.mHeader);
                preamble.setText(item.mPreamble);
                image.setImageDrawable(item.mCover);

                return convertView;
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View newsView = inflater.inflate(R.layout.fragment_news, container, false);

        // Emptied because every new view fetches everything again; without this, the items would
        // be listed twice.
        mNewsItems.clear();
        ListView listView = newsView.findViewById(R.id.news_list);
        listView.setAdapter(mAdapter);

        // One dialog per fragment instance, reused when the view is created again.
        if (mProgressDialog == null)
        {
            mProgressDialog = Utils.createEmptyProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
        //Retrieve the data from the server
        new AsyncTask<Void, Void, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(Void... params)
            {
                try
                {
                    StringBuilder data = new StringBuilder();
                    // Checked before getActivity(), which returns null once the fragment is
                    // detached.
                    if (!isAdded())
                    {
                        return null;
                    }
                    URL url = new URL(getActivity().getString(R.string.news_url));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // On any other status, data stays empty, so new JSONObject("") throws, the
                    // task returns null and the user sees Server Error.
                    if (connection.getResponseCode() == 200)
                    {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192);
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            data.append(line);
                        }
                        reader.close();
                    }
                    return new JSONObject(data.toString());
                } catch (IOException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                } catch (JSONException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                // Dismissed first so the dialog closes even when the fragment has since been
                // detached.
                mProgressDialog.dismiss();

                if (!isAdded())
                {
                    return;
                }

                try
                {

                    // Expects an object with a boolean success and a data array whose entries hold
                    // a URL-encoded title and summary plus an image_170 path.
                    if (jsonObject == null || !jsonObject.getBoolean("success"))
                    {
                        //Error
                        Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_LONG).show();
                    } else
                    {
                        JSONArray data = jsonObject.getJSONArray("data");
                        mData = data;
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject item = data.getJSONObject(i);
                            // Text is URL-decoded, so "Big+news" shows as "Big news"; each item
                            // starts with the default cover until its image arrives.
                            final NewsItem newsItem = new NewsItem(
                                    URLDecoder.decode(item.getString("title"), "UTF-8"),
                                    URLDecoder.decode(item.getString("summary"), "UTF-8"), getResources().getDrawable(R.drawable.default_cover)
                            );

                            // Spaces in the image path become %20 before it is appended to the
                            // base image URL. This task's onPostExecute also runs on the main
                            // thread, so it can only run after the current one returns, by which
                            // time the item is already in mNewsItems.
                            new AsyncTask<String, String, Bitmap>()
                            {
                                @Override
                                protected void onPreExecute()
                                {
                                    Log.e(TAG, "Loading image....");
                                }

                                @Override
                                protected Bitmap doInBackground(String... params)
                                {
                                    try
                                    {
                                        String url = SwedebeatApp.getInstance().getString(R.string.news_image_url);
                                        url = url + params[0];
                                        return Utils.getBitmapFromURL(url);
                                    } catch (Exception e)
                                    {
                                        Log.e(TAG, "Error loading image...", e);
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap)
                                {
                                    if (!isAdded())
                                    {
                                        return; //Abort if we have no activity to attach to...
                                    }
                                    // A failed download sets the default cover again, so the row
                                    // keeps its placeholder.
                                    if (bitmap != null)
                                    {
                                        newsItem.mCover = new BitmapDrawable(getResources(), bitmap);
                                    } else
                                    {
                                        newsItem.mCover = getResources().getDrawable(R.drawable.default_cover);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }.execute(item.getString("image_170").replace(" ", "%20"));
                            mNewsItems.add(newsItem);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e)
                {
                    // Reached when a key is missing or has the wrong type; items added before that
                    // point remain in mNewsItems.
                    Log.e(TAG, e.getMessage(), e);
                    Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_LONG).show();
                } catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(mExecutor, new Void[0]);

        //Open selected article
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // The list is emptied before the hand-off, but mData is left intact, so the
                    // position still indexes the right JSON object.
                    mNewsItems.clear();
                    mAdapter.notifyDataSetChanged();
                    callback.onNewsItemSelected(mData.getJSONObject(position));
                } catch (JSONException e)
                {
                    Log.e(TAG, "Error parsing json", e);
                }
            }
        });

        return newsView;
    }

    @Override
    public void onDestroy()
    {
        // shutdown() lets running tasks finish but refuses new ones; the cast holds because the
        // pool came from Executors.newFixedThreadPool.
        super.onDestroy();
        ((ExecutorService) mExecutor).shutdown();
    }
}
