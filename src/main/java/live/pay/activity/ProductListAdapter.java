/*
 * Binds each element of a JSONArray to a product row. Image, title and price come from the
 * element's goods object, sequence comes from the element itself, and the row's choose button
 * reports the whole element to the callback. The array is a public field so that the owner can
 * swap it and then call notifyDataSetChanged; getItemCount reads its length on every call.
 */
package live.pay.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jxm.app.R;

import live.pay.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//RecyclerView适配器
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    /**
     * Read at bind, count and click time, so it must never be set to null.
     */
    public JSONArray jsonArray;
    private Context mContext;
    private OnItemClickCallback callback = null;

    //构造方法
    public ProductListAdapter(JSONArray jsonArray, Context mContext, OnItemClickCallback callback) {
        this.jsonArray = jsonArray;
        this.mContext = mContext;
        this.callback = callback;
    }

    //创建新View、被LayoutManager所调用
    @Override
    public ProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, parent, false);
        return new ProductListAdapter.ViewHolder(view);
    }

    //为每个Item绑定数据和点击事件
    @Override
    public void onBindViewHolder(ProductListAdapter.ViewHolder holder, final int position) {
        try {
            JSONObject json = jsonArray.getJSONObject(position);
            JSONObject goods = json.getJSONObject("goods");
            // Every "|" is removed before the path is appended to Config.imgHost; for example,
            // "|a/b.png|" loads imgHost + "a/b.png".
            String img = goods.getString("picUrl").replace("|", "");
            // RoundedCorners(20) rounds the image corners with a 20-pixel radius.
            Glide.with(mContext).load(Config.imgHost + img).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(holder.productImage);
            holder.productName.setText(goods.getString("title"));
            holder.productPrice.setText(goods.getString("price"));
            holder.sequence.setText(json.getString("sequence"));
            // A new listener is set on each bind and replaces the one from the row's previous
            // position. It captures position, so it reads the array at the moment of the click.
            holder.itemView.findViewById(R.id.product_choose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        callback.onClick(v, jsonArray.get(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //返回数据项目的数目
    @Override
    public int getItemCount() {
        return this.jsonArray.length();
    }

    //ViewHolder类，缓存列表项中的视图
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView productName;
        TextView productPrice;
        TextView sequence;

        public ViewHolder(View view) {
            super(view);
            productImage = view.findViewById(R.id.img);
            productName = view.findViewById(R.id.text);
            productPrice = view.findViewById(R.id.price);
            sequence = view.findViewById(R.id.sequence);
        }
    }


    public interface OnItemClickCallback<T> {
        void onClick(View view, T data);
    }


}
