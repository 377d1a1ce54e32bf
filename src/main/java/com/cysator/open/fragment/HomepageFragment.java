/*
 * Builds the home screen: a banner carousel of advertisements and a vertical list of houses for
 * the current city, both filled by JSON GET requests. findView injects the views, then either
 * opens login when no user is stored or reads the saved city and runs initData before loadHouses.
 * That order matters because initData creates houseAdapter and sets cityCode, and loadHouses sends
 * cityCode. One shared callback routes each response by its request id (1 for slides, 2 for
 * houses) and appends to the lists behind the carousel and the adapter. A local broadcast,
 * registered in onCreate, switches the city, clears the list and reloads it.
 */
package com.cysator.open.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.AddressActivity;
import com.cysator.open.activity.WebViewActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.house.HouseDetailsBtnWebViewActivity;
import com.cysator.open.activity.house.HouseListIndexActivity;
import com.cysator.open.activity.search.SearchActivity;
import com.cysator.open.entity.Advertisement;
import com.cysator.open.entity.City;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.House;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.ImageCycleView;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.cysator.open.view.custom.AutoPollRecyclerView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab fragment; its views exist only after findView has injected them.
 */
public class HomepageFragment extends BaseFragment {
    @ViewInject(R.id.slide_view)
    private ImageCycleView slideView;
    @ViewInject(R.id.homepage_address)
    private TextView addressView;
    @ViewInject(R.id.homepage_gather)
    private RecyclerView gatherView;
    /**
     * Created in initData, so it stays null when findView sent the user to login instead.
     */
    private CommonAdapter<House> houseAdapter;
    private LocalBroadcastManager broadcastManager;
    private CmlUser user;
    /**
     * Comes from the city manager, or is replaced by a saved default in initData when none is
     * stored.
     */
    private City city;
    /**
     * Sent as the city parameter of the house request; set in initData and overwritten by
     * cityReceiver.
     */
    private String cityCode;
    /**
     * Filled in step with advertisements, so a carousel position also indexes the matching
     * advertisement.
     */
    private ArrayList<String> picUrls = new ArrayList<>();
    private List<Advertisement> advertisements = new ArrayList<>();
    private List<House> houses = new ArrayList<>();
    /**
     * Sent as the p query parameter of the house list request.
     */
    private int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_homepage;
    }

    @Override
    public void findView() {
        // Must run before any annotated view field is touched, or those fields are still null.
        ViewUtils.inject(this, rootView);
        user = mDbUtil.getUser();
        // With no stored user, nothing is loaded and the adapter and city stay unset.
        if (user == null) {
            goToNext(LoginActivity.class);
        } else {
            city = mCityManager.getCity();
            initData();
            loadHouses();
        }
    }

    private void initData() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setAutoMeasureEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        gatherView.setHasFixedSize(true);
        // Nested scrolling is turned off for the house list.
        gatherView.setNestedScrollingEnabled(false);
        gatherView.setLayoutManager(linearLayoutManager);
        // The adapter reads the houses field itself, so appending to houses and calling
        // notifyDataSetChanged is enough to show new rows.
        gatherView.setAdapter(houseAdapter = new CommonAdapter<House>(getActivity(), houses, R.layout.item_homepage) {
            @Override
            public void convert(ViewHolder holder, House house) {
                holder.setImageUrl(R.id.house_photo, house.getPic());
                holder.setText(R.id.house_name, house.getName());
                holder.setText(R.id.on_sale, "(" + house.getIsOnSaleName() + ")");
                holder.setText(R.id.house_address, "位置：" + house.getAddress());
                holder.setText(R.id.house_square, "建面：" + house.getSquare());
                ImageView picView = holder.getView(R.id.house_photo);
                String[] tags = house.getTag();
                // Rows are recycled across houses, so each bind builds a fresh horizontal layout
                // manager and tag adapter for this house's tags.
                AutoPollRecyclerView recyclerView = holder.getView(R.id.house_tag);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(new CommonAdapter<String>(getActivity(), Arrays.asList(tags), R.layout.item_house_tag) {
                    @Override
                    public void convert(ViewHolder holder, String s) {
                        holder.setText(R.id.tag_one, s);
                    }
                });
                WindowManager windowManager = getActivity().getWindowManager();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // Example: screen 1080 px, photo 360 px leaves 720 px; a 800 px tag row does not
                // fit, so it auto-scrolls. The row may not be laid out yet, so the tags are measured
                // at their full width and the photo's width comes from its layout.
                int screenWidth = displayMetrics.widthPixels;
                int tagsWidth = recyclerView.contentWidth();
                int picWidth = picView.getLayoutParams().width;
                // Tags that do not fit beside the photo scroll automatically
                if (screenWidth - picWidth < tagsWidth) {
                    recyclerView.start();
                } else {
                    recyclerView.stop();
                }
                holder.setText(R.id.house_price, house.getPrice());
                holder.setText(R.id.house_fee, "(佣金" + house.getHouseFee() + ")");
            }
        });
        // The position indexes houses, the same list the adapter shows, so the tapped row and the
        // house opened always match.
        houseAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                House house = houses.get(position);
                Intent intent = new Intent(getActivity(), HouseDetailsBtnWebViewActivity.class);
                intent.putExtra("id", house.getId());
                intent.putExtra("mUrl", house.getUrl());
                intent.putExtra("title", house.getName());
                startActivity(intent);
            }
        });
        // The banner request goes out with id 1; its cache mode tries the network first and falls
        // back to a cached copy only if the network fails.
        String url = getResources().getString(R.string.url) + "Help/indexSlide";
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        request.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        RequestManager.getInstance().execute(getActivity(), request, requestListener, 1, true, false);
        // With no saved city, a fixed default is shown and saved through the city manager, so
        // later starts read it instead of falling back again.
        if (city == null) {
            addressView.setText("广州");
            city = new City();
            cityCode = "000002000004";
            city.setId(1);
            city.setCode(cityCode);
            city.setName("广州");
            mCityManager.saveCity(city);
        } else {
            addressView.setText(city.getName());
            cityCode = city.getCode();
        }
    }

    /**
     * Requests one page of houses for cityCode with id 2; results are appended, not replaced, by
     * the callback.
     */
    private void loadHouses() {
        String url = getResources().getString(R.string.url) + "House/listVillage?p=" + page;
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        request.add("city", cityCode);
        RequestManager.getInstance().execute(getActivity(), request, requestListener, 2, true, false);
    }

    /**
     * Both search views open the same screen; the two house-list entries differ only in the isSell
     * extra.
     */
    @OnClick({R.id.houses_layout, R.id.no_sell_layout, R.id.demand_layout, R.id.homepage_address, R.id.homepage_search, R.id.search_text})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.homepage_search:
                goToNext(SearchActivity.class);
                break;
            case R.id.search_text:
                goToNext(SearchActivity.class);
                break;
            case R.id.houses_layout:
                Intent intent = new Intent(getActivity(), HouseListIndexActivity.class);
                intent.putExtra("isSell", true);
                startActivity(intent);
                break;
            case R.id.no_sell_layout:
                Intent intentNo = new Intent(getActivity(), HouseListIndexActivity.class);
                intentNo.putExtra("isSell", false);
                startActivity(intentNo);
                break;
            case R.id.demand_layout:
                ((MainActivity) getActivity()).switchTab(1);
                break;
            case R.id.homepage_address:
                // The shown city name is passed on as the address extra.
                String address = addressView.getText().toString().trim();
                Intent intentAdd = new Intent(getActivity(), AddressActivity.class);
                intentAdd.putExtra("address", address);
                startActivity(intentAdd);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by both requests: the body is parsed for msg and data, and a missing key throws
     * JSONException, which is only printed, so nothing is shown for that response.
     */
    private ResultCallback<String> requestListener = new ResultCallback<String>() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
        public void onSuccess(int what, Response<String> response) {
            try {
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");
                switch (what) {
                    case 1:
                        if ("ok".equals(msg)) {
                            // Nothing is cleared first, so a repeated banner response appends to
                            // both lists, keeping them the same length and order.
                            List<Advertisement> result = JsonUtils.parseList(data, Advertisement.class);
                            if (!StringUtils.isEmpty(result)) {
                                advertisements.addAll(result);
                                for (int i = 0; i < result.size(); i++) {
                                    picUrls.add(result.get(i).getPic());
                                }
                                slideView.setImageResources(picUrls, imageCycleListener);
                            }
                        }
                        break;
                    case 2:
                        if ("ok".equals(msg)) {
                            List<House> result = JsonUtils.parseList(data, House.class);
                            // Rows are added only when the parsed list passes both emptiness
                            // checks; a failed parse leaves the current rows untouched.
                            if (!StringUtils.isEmpty(result) && StringUtils.isListNotEmpty(result)) {
                                houses.addAll(result);
                                houseAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // The same toast is shown whichever request failed.
            toast("系统繁忙，请稍后重试");
        }
    };

    private ImageCycleView.ImageCycleViewListener imageCycleListener = new ImageCycleView.ImageCycleViewListener() {
        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // Loaded with Glide, caching the source image on disk and cross-fading it in.
            Glide.with(getContext()).load(imageURL).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(imageView);
        }

        @Override
        public void onImageClick(int position, View imageView) {
            // Relies on advertisements and picUrls being filled together, so a carousel position
            // picks the matching advertisement.
            Advertisement ad = advertisements.get(position);
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("mUrl", ad.getUrl());
            intent.putExtra("title", ad.getTitle());
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // fragment instance.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        // A sender must use this exact action string and a LocalBroadcastManager for the receiver
        // to hear it.
        filter.addAction("android.intent.action.CART_BROADCAST");
        broadcastManager.registerReceiver(cityReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(cityReceiver);
    }

    private BroadcastReceiver cityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry a cityCode extra; a null one makes equals throw. The
            // comparison is against the city shown now, updated on each change.
            cityCode = intent.getStringExtra("cityCode");
            String cityName = intent.getStringExtra("cityName");
            // The same code as the current city does nothing; for example, resending the default
            // code after the fallback leaves the list alone.
            if (!cityCode.equals(city.getCode())) {
                city.setCode(cityCode);
                addressView.setText(cityName);
                // Clearing before the async reload lets the new city's houses replace the old
                // ones, and the notify below empties the list at once while the request runs.
                houses.clear();
                loadHouses();
                houseAdapter.notifyDataSetChanged();
                toast("已切换到" + cityName);
            }
        }
    };
}
