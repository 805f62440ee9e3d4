/*
 * Runs the sign-up form. On start it posts to the join-index endpoint, shows the returned bank
 * details and preselects the first entry of each of the city, car, power and package arrays.
 * Tapping a selector row opens JoinTypeActivity with that array as a JSON string and a type code,
 * and onActivityResult takes the chosen item back, updates the labels and resets that row's count.
 * The minus and plus buttons keep each count and its rounded subtotal in TextViews, which are the
 * only place those numbers live. The shared params object gathers each selection as it is made,
 * and the confirm button adds the typed fields and the total before posting it.
 */
package com.dorsator.sharingcar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class JoinActivity extends AppCompatActivity {
    LinearLayout back;
    TextView join_help;
    TextView join_huming, join_zhanghu, join_yinhang, join_dizhi;
    EditText user_name, user_phone,user_shijian;
    RelativeLayout join_city, join_car, join_power, join_package;
    TextView city_text, car_text, power_text, package_text;
    TextView car_price, package_price, power_price;
    TextView car_num,  package_num, power_num;
    TextView car_sum, package_sum, power_sum;
    ImageView car_min, power_min, package_min;
    ImageView car_plus, power_plus, package_plus;
    TextView join_confirm_btn;
    AsyncHttpClient client;
    /**
     * Built up by getData, onActivityResult and the confirm handler; a later put under the same
     * key replaces the earlier value, so the latest selection is what gets sent.
     */
    RequestParams params;
    /**
     * Lists from the index response, each later serialized and handed to the list screen.
     */
    JSONArray city, car, packageInfo, power;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_layout);
        //定义控件
        back=(LinearLayout)findViewById(R.id.back);
        join_help=(TextView)findViewById(R.id.join_help);
        join_huming=(TextView)findViewById(R.id.join_huming);
        join_zhanghu=(TextView)findViewById(R.id.join_zhanghu);
        join_yinhang=(TextView)findViewById(R.id.join_yinhang);
        join_dizhi=(TextView)findViewById(R.id.join_dizhi);
        user_name=(EditText)findViewById(R.id.user_name);
        user_phone=(EditText)findViewById(R.id.user_phone);
        user_shijian=(EditText)findViewById(R.id.user_shijian);
        join_city=(RelativeLayout)findViewById(R.id.join_city);
        city_text=(TextView)findViewById(R.id.city_text);
        join_car=(RelativeLayout)findViewById(R.id.join_car);
        car_text=(TextView)findViewById(R.id.car_text);
        car_price=(TextView)findViewById(R.id.car_price);
        car_min=(ImageView)findViewById(R.id.car_min);
        car_num=(TextView)findViewById(R.id.car_num);
        car_plus=(ImageView)findViewById(R.id.car_plus);
        car_sum=(TextView)findViewById(R.id.car_sum);
        join_power=(RelativeLayout)findViewById(R.id.join_power);
        power_text=(TextView)findViewById(R.id.power_text);
        power_price=(TextView)findViewById(R.id.power_price);
        power_min=(ImageView)findViewById(R.id.power_min);
        power_num=(TextView)findViewById(R.id.power_num);
        power_plus=(ImageView)findViewById(R.id.power_plus);
        power_sum=(TextView)findViewById(R.id.power_sum);
        join_package=(RelativeLayout)findViewById(R.id.join_package);
        package_text=(TextView)findViewById(R.id.package_text);
        package_price=(TextView)findViewById(R.id.package_price);
        package_min=(ImageView)findViewById(R.id.package_min);
        package_num=(TextView)findViewById(R.id.package_num);
        package_plus=(ImageView)findViewById(R.id.package_plus);
        package_sum=(TextView)findViewById(R.id.package_sum);
        join_confirm_btn=(TextView)findViewById(R.id.join_confirm_btn);

        // Created empty before getData so a selector tapped before the response arrives still has
        // an array to serialize, passing "[]" to the list screen.
        city=new JSONArray();
        car=new JSONArray();
        packageInfo=new JSONArray();
        power=new JSONArray();
        params=new RequestParams();
        client=new AsyncHttpClient();
        //请求数据
        getData();

        //跳转到城市选择页面
        join_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JoinActivity.this,JoinTypeActivity.class);
                intent.putExtra("list",city.toString());
                intent.putExtra("type","1");
                // Request codes 1 to 4 match the type strings and pick the branch in
                // onActivityResult.
                startActivityForResult(intent,1);
            }
        });
        //车型跳转
        join_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JoinActivity.this,JoinTypeActivity.class);
                intent.putExtra("list",car.toString());
                intent.putExtra("type","2");
                startActivityForResult(intent,2);
            }
        });
        //充电桩跳转
        join_power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JoinActivity.this,JoinTypeActivity.class);
                intent.putExtra("list",power.toString());
                intent.putExtra("type","3");
                startActivityForResult(intent,3);
            }
        });
        //套餐跳转
        join_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JoinActivity.this,JoinTypeActivity.class);
                intent.putExtra("list",packageInfo.toString());
                intent.putExtra("type","4");
                startActivityForResult(intent,4);
            }
        });
        //车辆减少
        car_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps the count from going below zero; at zero the tap does nothing.
                // Parsing assumes car_num holds an integer string.
                if (Integer.parseInt(car_num.getText().toString())>0){
                    car_num.setText(""+(Integer.parseInt(car_num.getText().toString())-1));
                    // The count is read back after it was just changed, so the subtotal uses the
                    // new value. Example: price 12.5 and count 2 gives 25.0, then
                    // Math.round(2500.0)/100f gives 25.0, shown as "25.0" because the float's
                    // string form drops the trailing zero.
                    Double subtotal=Double.parseDouble(car_price.getText().toString())*Integer.parseInt(car_num.getText().toString());
                    // Math.round on a double returns a long; dividing by 100f turns it back into a
                    // float rounded to two decimals. Example: 19.99 times 3 gives about 59.97,
                    // times 100 rounds to 5997, and 5997/100f is 59.97.
                    float cartotal= Math.round(subtotal*100)/100f;
                    car_sum.setText(""+cartotal);
                }
            }
        });
        car_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // There is no upper bound; each tap adds one and recomputes the subtotal from
                    // the price text.
                    car_num.setText(""+(Integer.parseInt(car_num.getText().toString())+1));
                    Double subtotal=Double.parseDouble(car_price.getText().toString())*Integer.parseInt(car_num.getText().toString());
                    float cartotal= Math.round(subtotal*100)/100f;
                    car_sum.setText(""+cartotal);

            }
        });
        //电桩减少
        power_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lower bound and subtotal rule as the car buttons, applied to the power row.
                if (Integer.parseInt(power_num.getText().toString())>0){
                    power_num.setText(""+(Integer.parseInt(power_num.getText().toString())-1));
                    Double subtotal=Double.parseDouble(power_price.getText().toString())*Integer.parseInt(power_num.getText().toString());
                    float powertotal= Math.round(subtotal*100)/100f;
                    power_sum.setText(""+powertotal);
                }
            }
        });
        power_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds one to the power count with no upper limit and recomputes its subtotal.
                power_num.setText(""+(Integer.parseInt(power_num.getText().toString())+1));
                Double subtotal=Double.parseDouble(power_price.getText().toString())*Integer.parseInt(power_num.getText().toString());
                float powertotal= Math.round(subtotal*100)/100f;
                power_sum.setText(""+powertotal);
            }
        });
        //套餐减少
        package_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lower bound and subtotal rule as the car buttons, applied to the package
                // row.
                if (Integer.parseInt(package_num.getText().toString())>0){
                    package_num.setText(""+(Integer.parseInt(package_num.getText().toString())-1));
                    Double subtotal=Double.parseDouble(package_price.getText().toString())*Integer.parseInt(package_num.getText().toString());
                    float packagetotal= Math.round(subtotal*100)/100f;
                    package_sum.setText(""+packagetotal);
                }
            }
        });
        package_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds one to the package count with no upper limit and recomputes its subtotal.
                package_num.setText(""+(Integer.parseInt(package_num.getText().toString())+1));
                Double subtotal=Double.parseDouble(package_price.getText().toString())*Integer.parseInt(package_num.getText().toString());
                float packagetotal= Math.round(subtotal*100)/100f;
                package_sum.setText(""+packagetotal);
            }
        });
        //点击帮助跳转
        join_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(JoinActivity.this,JoinhelpActivity.class);
                startActivity(intent);
                // Finishing here means this form and its selections are not kept once the help
                // screen opens.
                JoinActivity.this.finish();
            }
        });
        //确认加盟
        join_confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, phone and leisure time are sent exactly as typed; this handler checks none
                // of them.
                params.put("name",user_name.getText().toString());
                params.put("phone",user_phone.getText().toString());
                params.put("leisure_time",user_shijian.getText().toString());

                params.put("cartype_num",car_num.getText().toString());
                params.put("plug_num",power_num.getText().toString());
                params.put("package_num",package_num.getText().toString());
                // The total is re-summed from the three subtotal labels, so it matches what is
                // displayed; Float.parseFloat throws if any label does not hold a number. Example:
                // 25.0 + 0.0 + 59.97 gives 84.97.
                float total=Float.parseFloat(car_sum.getText().toString())+Float.parseFloat(power_sum.getText().toString())+Float.parseFloat(package_sum.getText().toString());
                params.put("total_price",total);
                // The same params object is reused, so a repeated tap resends the earlier
                // selection keys along with the refreshed form values.
                confirmData(params);
            }
        });
        //点击返回
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinActivity.this.onBackPressed();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back opens Main3Activity and finishes this screen rather than returning to whatever
        // screen came before.
        Intent i = new Intent(this, Main3Activity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request codes set by the four selector listeners; in every branch data
        // is read only when resultCode is RESULT_OK, so a cancelled pick changes nothing.
        switch (requestCode){
            //城市
            case 1:
                if (resultCode==RESULT_OK){
                    // The item extra is the chosen element serialized as a JSON object string by
                    // the list screen.
                    String itemStr=data.getExtras().getString("item");
                    try {
                        JSONObject jo=new JSONObject(itemStr);
                        city_text.setText(jo.getString("name"));
                        // A city pick only updates the label and city_id; there is no count or
                        // price for cities.
                        params.put("city_id",jo.getString("id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;
            //车型
            case 2:
                if (resultCode==RESULT_OK){
                    String itemStr=data.getExtras().getString("item");
                    try {
                        JSONObject jo=new JSONObject(itemStr);
                        car_text.setText(jo.getString("name"));
                        car_price.setText(jo.getString("price"));
                        // Picking a car type resets its count to 0 and its subtotal to "0.00", so
                        // a subtotal never mixes an old count with the new price.
                        car_num.setText("0");
                        car_sum.setText("0.00");
                        // Overwrites the id, name and price keys that getData preset from the
                        // first car entry.
                        params.put("cartype_id",jo.getString("id"));
                        params.put("cartype_name",jo.getString("name"));
                        params.put("cartype_price",jo.getString("price"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            //充电桩
            case 3:
                if (resultCode==RESULT_OK){
                    String itemStr=data.getExtras().getString("item");
                    try {
                        JSONObject jo=new JSONObject(itemStr);
                        power_text.setText(jo.getString("name"));
                        power_price.setText(jo.getString("price"));
                        // Same reset as the car branch, so the power subtotal restarts from the
                        // new price.
                        power_num.setText("0");
                        power_sum.setText("0.00");
                        params.put("plug_id",jo.getString("id"));
                        params.put("plug_name",jo.getString("name"));
                        params.put("plug_price",jo.getString("price"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            //套餐
            case 4:
                if (resultCode==RESULT_OK){
                    String itemStr=data.getExtras().getString("item");
                    try {
                        JSONObject jo=new JSONObject(itemStr);
                        package_text.setText(jo.getString("name"));
                        package_price.setText(jo.getString("price"));
                        // Same reset as the car branch, so the package subtotal restarts from the
                        // new price.
                        package_num.setText("0");
                        package_sum.setText("0.00");
                        // Only name and price are stored for a package, matching what getData puts
                        // for it.
                        params.put("package_name",jo.getString("name"));
                        params.put("package_price",jo.getString("price"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
    //请求数据
    void getData(){
        // Posts with no params. The handler is created on the UI thread, so its callbacks are
        // delivered there and may set views directly.
        client.post(JoinActivity.this, Const.SC_HOST + Const.SC_JOIN_INDEX,null,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only a code of "200" in the body fills the form; any other code leaves the
                    // fields as they were and shows the user nothing.
                    if (response.getString("code").equals("200")){
                        JSONObject jo=response.getJSONObject("data");
                        JSONObject bank_info=jo.getJSONObject("bank_info");
                        join_huming.setText("开户户名："+bank_info.getString("open_account_name"));
                        join_zhanghu.setText("汇款账户："+bank_info.getString("account_num"));
                        join_yinhang.setText("开户银行："+bank_info.getString("open_bank"));
                        join_dizhi.setText("开户地址："+bank_info.getString("open_address"));

                        // Each list is stored and its first entry preselected only when it is
                        // non-empty; an empty array leaves the empty array from onCreate.
                        // getJSONArray throws if a key is missing, and the catch below ends the
                        // whole block there, so lists after that key stay unset.
                        if (jo.getJSONArray("city").length()>0){
                            JSONArray cjo=jo.getJSONArray("city");
                            city=jo.getJSONArray("city");
                            city_text.setText(cjo.getJSONObject(0).getString("name"));
                            params.put("city_id",cjo.getJSONObject(0).getString("id"));
                        }
                        // Unlike onActivityResult, this preselection does not reset the package
                        // count or subtotal labels.
                        if (jo.getJSONArray("package").length()>0){
                            JSONArray pajo=jo.getJSONArray("package");
                            packageInfo=jo.getJSONArray("package");
                            package_text.setText(pajo.getJSONObject(0).getString("name"));
                            package_price.setText(pajo.getJSONObject(0).getString("price"));
                            params.put("package_name",pajo.getJSONObject(0).getString("name"));
                            params.put("package_price",pajo.getJSONObject(0).getString("price"));
                        }
                        // The first car's id, name and price become the defaults sent if the user
                        // never opens the car list.
                        if (jo.getJSONArray("car").length()>0){
                            JSONArray carjo=jo.getJSONArray("car");
                            car=jo.getJSONArray("car");
                            car_text.setText(carjo.getJSONObject(0).getString("name"));
                            car_price.setText(carjo.getJSONObject(0).getString("price"));
                            params.put("cartype_id",carjo.getJSONObject(0).getString("id"));
                            params.put("cartype_name",carjo.getJSONObject(0).getString("name"));
                            params.put("cartype_price",carjo.getJSONObject(0).getString("price"));
                        }
                        // The first power entry's id, name and price become the plug defaults in
                        // the same way.
                        if (jo.getJSONArray("power").length()>0){
                            JSONArray pjo=jo.getJSONArray("power");
                            power=jo.getJSONArray("power");
                            power_text.setText(pjo.getJSONObject(0).getString("name"));
                            power_price.setText(pjo.getJSONObject(0).getString("price"));
                            params.put("plug_id",pjo.getJSONObject(0).getString("id"));
                            params.put("plug_name",pjo.getJSONObject(0).getString("name"));
                            params.put("plug_price",pjo.getJSONObject(0).getString("price"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Logged whether or not the code was "200" or parsing succeeded.
                Log.d("成功信息：",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On a network or HTTP failure only a toast is shown; the lists stay empty and no
                // retry is made.
                Toast.makeText(JoinActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();

            }
        });

    }
    //加盟
    void confirmData(RequestParams params){
        // Sends the accumulated params to the alliance endpoint; this may be called again after a
        // failure, reusing the same client.
        client.post(JoinActivity.this, Const.SC_HOST + Const.SC_JOIN_ALLIANCE,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A "200" code ends the form and opens Main3Activity; any other code keeps the
                    // form open so the user can correct it and tap again.
                    if (response.getString("code").equals("200")){
                        Toast.makeText(JoinActivity.this,"加盟成功",Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(JoinActivity.this,Main3Activity.class);
                        startActivity(intent);
                        finish();
                    }else {
                        // The server's msg text is shown as given; if msg is missing, getString
                        // throws and the catch below only logs it.
                        Toast.makeText(JoinActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("成功信息：",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed post leaves the form and params untouched, so tapping confirm again
                // resends them.
                Toast.makeText(JoinActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();

            }
        });

    }
}
