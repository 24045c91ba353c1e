/*
 * Shows, in a dialog, the goods list the server returns for one historyId and passes the row the
 * user picks on to the caller. onCreate builds the RecyclerView with a ProductListAdapter over an
 * empty JSONArray, then starts an asynchronous GET. The response is parsed on an OkHttp worker
 * thread, and its body.data array replaces the dialog's array and, on the UI thread, the adapter's
 * array before the list is redrawn. Row clicks from the adapter go unchanged to the
 * OnItemClickCallback given at construction.
 */
package live.pay.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jxm.app.R;

import java.io.IOException;

import live.pay.Config;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing the goods tied to historyId. The list is fetched over HTTP when the dialog is
 * created and shown in a RecyclerView.
 */
public class ProductList extends Dialog {

    private static final String TAG = "PayActivity";

    private AppCompatActivity context;
    ProductListAdapter adapter;
    /**
     * Starts empty, so the adapter reports zero rows until a response has been parsed.
     */
    JSONArray jsonArray = new JSONArray();
    private OnItemClickCallback callback = null;
    /**
     * Appended as it is to the query string; a null id is sent as the text "null".
     */
    public String historyId = null;

    public ProductList(AppCompatActivity context, int themeResId, OnItemClickCallback callback, String historyId) {
        super(context, themeResId);
        this.context = context;
        this.callback = callback;
        this.historyId = historyId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_product_list);

        init();
        // The request starts once the adapter exists: onResponse writes into it.
        initData();

    }


    private void init() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        //创建并设置Adapter
        adapter = new ProductListAdapter(jsonArray, context, new ProductListAdapter.OnItemClickCallback<JSONObject>() {
            @Override
            public void onClick(View view, JSONObject object) {
                // Passes on the view and the whole JSON element of the clicked row, with nothing
                // wrapped or copied.
                callback.onClick(view, object);
            }
        });
        recyclerView.setAdapter(adapter);//设置适配器
    }


    private void initData() {
        // pageNo and pageSize are sent with empty values; only historyId carries data.
        String url = Config.apiHost + "/onlineShowRecordAPI/anon/relationGoodsAnchorList?pageNo=&pageSize=&historyId=" + historyId;
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).get().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged. The list stays empty and the dialog shows no
                // error.
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread, so views and the adapter must not be touched
                // directly here.
                String res = response.body().string();
                try {
                    // Expects a response shaped like {"body":{"data":[...]}}. A missing key or
                    // malformed text throws JSONException, which is printed, and the list keeps
                    // its previous contents.
                    JSONObject obj = new JSONObject(res);
                    JSONObject body = obj.getJSONObject("body");
                    JSONArray jsonArray = body.getJSONArray("data");
                    ProductList.this.jsonArray = jsonArray;
                    // The field and the adapter share one array instance. The adapter's data is
                    // swapped on the UI thread, together with the notify call.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.jsonArray = jsonArray;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public interface OnItemClickCallback<T> {
        void onClick(View view, T data);
    }


}
