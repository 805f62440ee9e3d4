/*
 * Shows a vertical list of the JSON objects passed in the "list" extra, titles it by the "type"
 * extra, and returns the tapped object as a JSON string in the "item" extra with RESULT_OK. The
 * string is parsed once in onCreate into datalist, which the adapter then reads for counts, labels
 * and the returned item.
 */
package com.dorsator.sharingcar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinTypeActivity extends AppCompatActivity {
    LinearLayout back;
    TextView list_title;
    RecyclerView list;
    ListAdapter adapter;
    LinearLayoutManager manager;
    List<JSONObject> datalist;
    AsyncHttpClient client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jointype_list_layout);
        back=(LinearLayout)findViewById(R.id.back);
        list_title=(TextView)findViewById(R.id.daohang_title);
        list=(RecyclerView)findViewById(R.id.jointype_list);
        adapter=new ListAdapter();
        datalist=new ArrayList<>();
        manager=new LinearLayoutManager(JoinTypeActivity.this);
        Intent intent=getIntent();
        String listStr=intent.getExtras().getString("list");
        final String type=intent.getStringExtra("type");
        // Types "1" to "4" match the request codes used by JoinActivity; any other value gets the
        // generic title.
        if (type.equals("1")){
            list_title.setText("地区列表");
        }else if (type.equals("2")){
            list_title.setText("车型列表");
        }else if (type.equals("3")){
            list_title.setText("充电桩列表");
        }else if (type.equals("4")){
            list_title.setText("套餐列表");
        }else {
            list_title.setText("列表");
        }
        // A malformed string is caught, leaving datalist with whatever elements were added before
        // the error, possibly none.
        try {
            JSONArray jsonArray=new JSONArray(listStr);
            for (int i=0;i<jsonArray.length();i++){
                JSONObject jo=jsonArray.getJSONObject(i);
                datalist.add(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        manager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(manager);
        // datalist is filled before the adapter is attached, so no change notification is needed.
        list.setAdapter(adapter);

        //返回
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinTypeActivity.this.onBackPressed();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back starts JoinActivity and finishes this screen without setting a result.
        Intent i = new Intent(JoinTypeActivity.this, JoinActivity.class);
        startActivity(i);
        finish();
    }
    class ListAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(JoinTypeActivity.this).inflate(R.layout.jointype_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ItemHolder itemHolder=(ItemHolder)holder;
           JSONObject jo= datalist.get(position);
            try {
                // A JSONException here is only logged; the row is still bound and clickable.
                itemHolder.jointype_name.setText(jo.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    // Sends the whole object, so JoinActivity receives every key the server sent,
                    // including the id, name and price it reads.
                    intent.putExtra("item",datalist.get(position).toString());
                    JoinTypeActivity.this.setResult(RESULT_OK,intent);
                    JoinTypeActivity.this.finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The list size is fixed after onCreate, since nothing else changes datalist.
            return datalist.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder{
            View v;
            TextView jointype_name;

            public ItemHolder(View itemView) {
                super(itemView);
                v=itemView;
                jointype_name=(TextView)v.findViewById(R.id.jointype_name);
            }
        }
    }
}
