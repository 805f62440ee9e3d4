/*
 * Lets a user attach photos and a description and submit them as feedback tied to the car and user
 * ids from the launching intent. A photo arrives in onActivityResult. It is read from a fixed temp
 * file, resized, and posted as base64 to an upload endpoint. The returned path goes into two
 * index-aligned lists: one drives the horizontal thumbnail row and the other is sent on submit. A
 * WebSocket opened in onCreate binds its client id to the stored user token when an "init" message
 * arrives. Submitting posts everything to the refuse-accept endpoint and, on a "200" code, moves
 * on to YongcheActivity.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.listen.OnItemClickListener;
import com.dorsator.sharingcar.util.ImageFactory;
import com.dorsator.sharingcar.util.PhotoUpLoad;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vilyever.socketclient.helper.SocketClientAddress;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class FeedbackActivity extends AppCompatActivity {


    RecyclerView fankui_img_list;
    TextView fankui_upload;
    TextView confirm_btn;
    EditText description;
    LinearLayoutManager manager;
    WebSocketConnection connection;
    PhotoUpLoad photoUpLoad;
    Dialog photoDialog;
    /**
     * onActivityResult decodes the new photo from this path, so whatever produced that result must
     * have written the image to this same file.
     */
    private File sdcardTempFile = new File(
            Environment.getExternalStorageDirectory(),
            "driver_image.jpg");
    AsyncHttpClient client;
    ImageLoader loader;
    DisplayImageOptions options;
    ListAdapter adapter;
    /**
     * Thumbnail entries, each a JSONObject with an "image" URL. Index i here and in imgList
     * describe the same upload, because both are appended together on upload success and removed
     * together on delete.
     */
    List<JSONObject> datalist;
    LinearLayout back;

    /**
     * Defaults are replaced in onCreate by getStringExtra, which gives null when the intent lacks
     * the extra.
     */
    String face_car_id = "";
    String face_user_id = "";
    ArrayList<String> imgList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fankui_layout);
        Intent intent = getIntent();
        face_car_id = intent.getStringExtra("face_car_id");
        face_user_id = intent.getStringExtra("face_user_id");
        fankui_img_list = (RecyclerView) findViewById(R.id.fankui_img_list);
        fankui_upload = (TextView) findViewById(R.id.fankui_upload);
        confirm_btn = (TextView) findViewById(R.id.confirm_btn);
        description = (EditText) findViewById(R.id.description);
        back = (LinearLayout) findViewById(R.id.back);

        new SocketClientAddress(Const.SC_SOCKET_IP,Const.SC_SOCKET_PORT);
        connection = new WebSocketConnection();

        manager = new LinearLayoutManager(this);
        datalist = new ArrayList<>();

        adapter = new ListAdapter();
        // Removes the same index from both lists so they stay aligned, then notifies only that
        // removal. Later rows shift down: deleting index 1 of three items makes the old index 2
        // become 1.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onDeleteClick(int position) {
                datalist.remove(position);
                imgList.remove(position);
                adapter.notifyItemRemoved(position);
            }
        });

        photoUpLoad = new PhotoUpLoad();
        // The dialog is shown from fankui_upload; its outcome returns through onActivityResult.
        photoDialog = photoUpLoad.PhotoUpLoad(this);

        client = new AsyncHttpClient();
        loader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        // Failed loads show ic_close; images are cached in memory and on disk and decoded as
        // RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_close)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        fankui_img_list.setLayoutManager(manager);
        fankui_img_list.setAdapter(adapter);

        fankui_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.show();
            }
        });
        try {
            // A WebSocketException here is only logged, so the screen still works for uploads and
            // submit without the socket.
            connection.connect(Const.SC_SOCKET, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    super.onOpen();
                    Log.d("socket连接状态", "连接成功");
                    Log.d("FeedbackActivity", "threadId2 = " + getTaskId());
                }

                @Override
                public void onClose(int code, String reason) {
                    super.onClose(code, reason);
                    Log.d("socket123", "code = " + code + " reason = " + reason);
                    // Only close code 5 reconnects, passing this same anonymous handler so the new
                    // connection keeps these callbacks; any other code leaves the socket closed.
                    switch (code) {
                        case 5:
                            // reconnect with the same handler
                            try {
                                connection.connect(Const.SC_SOCKET, this);
                            } catch (WebSocketException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                @Override
                public void onTextMessage(String payload) {
                    super.onTextMessage(payload);
                    Log.d("socket消息", payload);
                    try {
                        JSONObject socketJO = new JSONObject(payload);
                        // getString throws JSONException if "type" is absent, which is caught
                        // below. Only "init" is acted on; other types are ignored.
                        switch (socketJO.getString("type")) {
                            case "init":
                                // bind the socket client id to the current user
                                RequestParams params = new RequestParams();
                                params.add("client_id", socketJO.getString("client_id"));
                                // The token sent is the stored "user_id" preference, or "" when
                                // none is stored.
                                params.add("token", SharedPrefrenceUtil.getString(FeedbackActivity.this, "user_id", ""));
                                client.post(FeedbackActivity.this, Const.SC_HOST + Const.SC_SOCKET_BIND, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        System.out.println(response.toString());
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                    }
                                });
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
        }

        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(FeedbackActivity.this, "user_id", ""));
                params.put("face_car_id", face_car_id);
                params.put("face_user_id", face_user_id);
                params.put("description", description.getText().toString());
                // Paths go out in display order, since imgList mirrors the thumbnail row.
                params.put("imagelist", imgList.toArray());
                Log.d("params====",params.toString());
                refuseacceptcar(params);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour by opening Main3Activity and finishing this one; the
        // on-screen back button also routes here.
        Intent intent = new Intent(this,Main3Activity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate before the activity is torn down.
        connection.disconnect();
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code is handled; cancelled or other results
        // are ignored.
        if(requestCode == PhotoUpLoad.xiangji && resultCode == RESULT_OK){
            // The bitmap decoded from the temp file is passed through ImageFactory.ratio with 240
            // and 480 before encoding.
            Bitmap bit = ImageFactory.ratio(ImageFactory.getBitmap(sdcardTempFile.getPath()), 240.0F, 480.0F);
            RequestParams params = new RequestParams();
            // The base64 text is sent as a JPEG data URI.
            params.put("base64", "data:image/jpeg;base64," + ImageFactory.bitmapToBase64(bit));
            // Here a missing "user_id" falls back to "0", unlike the "" used for the socket bind
            // and submit.
            params.put("token", SharedPrefrenceUtil.getString(this, "user_id", "0"));
            params.put("auth", "1");
            Log.d("params=====",params.toString());
            client.post(this, Const.SC_HOST + Const.SC_IMAGE_UPLOAD, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        // getString also turns a numeric 200 into "200", so either form matches.
                        // Any other code only reaches the log line below.
                        if (response.getString("code").equals("200")) {
                            String imageUrl = response.getString("data");
                            JSONObject jo = new JSONObject();
                            jo.put("image", "http://" + imageUrl);
                            imgList.add(imageUrl);
                            datalist.add(jo);
                            // Rebinds every row, which also refreshes each row's delete listener.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("成功信息：", response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    /**
     * Posts the assembled feedback params. The screen is left only on a "200" code; on any other
     * code or on failure the user stays here.
     */
    void refuseacceptcar(RequestParams params) {
        client.post(this, Const.SC_HOST + Const.SC_FACETOUSER_REFUSEACCEPTCAR, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        // Shows the server's "data" text before switching to YongcheActivity and
                        // finishing.
                        Toast.makeText(FeedbackActivity.this,response.getString("data"),Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(FeedbackActivity.this, YongcheActivity.class);
                        startActivity(i);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("成功信息：", response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Reads the activity's datalist directly. getItemCount is its size, so every change to that
     * list needs a matching notify call.
     */
    class ListAdapter extends RecyclerView.Adapter{
        private OnItemClickListener onItemClickListener;

        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.fankui_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            JSONObject jo = datalist.get(position);
            // If an entry lacks "image", the exception skips both the image load and the delete
            // listener for that row.
            try {
                //第一个参数为要加载的地址第二个是ImageView组件第三个是配置
                loader.displayImage(jo.getString("image"), itemHolder.fankui_img, options);
                itemHolder.fankui_img_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because deletions use
                        // notifyItemRemoved, which leaves later rows unbound with a stale captured
                        // position. NO_POSITION means the holder is already being removed, so the
                        // click is dropped.
                        int currentPosition = itemHolder.getAdapterPosition();
                        if(onItemClickListener!= null && currentPosition != RecyclerView.NO_POSITION) {
                            onItemClickListener.onDeleteClick(currentPosition);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        /**
         * Caches the thumbnail and delete-icon views of one fankui_item row.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            ImageView fankui_img;
            ImageView fankui_img_del;

            public ItemHolder(View itemView) {
                super(itemView);
                fankui_img = (ImageView) itemView.findViewById(R.id.fankui_item_img);
                fankui_img_del = (ImageView) itemView.findViewById(R.id.fankui_item_img_del);
            }
        }

    }
}
