/*
 * Feeds a RecyclerView grid of photo and video tiles for capturing or picking images, backed by a
 * list of ImageEntity objects. Unless the adapter is in screenshot mode, an extra camera tile sits
 * at position 0. In that case the count is one more than the list, and adapter position n shows
 * list entry n-1. getItemViewType picks the capture, multi-choice or single-choice type, and
 * onCreateViewHolder uses it only to show or hide the checkbox. All binding happens in the payload
 * overload: a true Boolean payload refreshes just the checkbox, while anything else rebinds the
 * whole tile and its click handlers, which report back through OnItemClickListener.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.utils.CommonHelper;
import com.cymeto.gps_dispatch.utils.ImageLoaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：拍照、选择图片适配器
 */

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageVH> {
    public static final String URL = "url";
    public static final String IS_SELECTED = "isSelect";
    public static final String PIC_NAME = "picName";
    /**
     * The caller's list is held directly, not copied, so changes the caller makes to it show up
     * here after a notify call.
     */
    private ArrayList<ImageEntity> mImages;
    /**
     * Tile kinds, used both as view types and as the mulChoice argument of onItemClick: 0 camera,
     * 1 multi-choice, 2 single-choice.
     */
    public final static int typeCaputure = 0;
    public final static int typeMulChoice = 1;
    public final static int typeSingleChoice = 2;
    private Context context;
    private ImageLoaderUtil imageLoaderUtil;
    /**
     * Read inside click handlers created at bind time, so setMulChoice changes how already bound
     * tiles react to their next tap.
     */
    private volatile boolean isMulChoice;
    /**
     * When true there is no camera tile, position maps straight to the list index, and position 0
     * gets the multi-choice view type.
     */
    private boolean isScreenShot;
    private int screenWidth;
    private int destWidth,destHeight;
    private OnItemClickListener listener;

    /**
     * Looks up the tile's views once per inflated layout so that binding only has to set values.
     */
    class ImageVH extends RecyclerView.ViewHolder {

        private ImageView iv_photo;
        private RelativeLayout rlPhoto;
        private CheckBox iv_select;
        private TextView tv_picname, tv_duration;

        ImageVH(View view) {
            super(view);
            rlPhoto = (RelativeLayout) view.findViewById(R.id.rlPhoto);
            iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
            iv_select = (CheckBox) view.findViewById(R.id.chk_select);
            tv_picname = (TextView) view.findViewById(R.id.tv_picName);
            tv_duration = (TextView) view.findViewById(R.id.tv_duration);
        }
    }

    /**
     * Callbacks for taps on tiles; position is the adapter position, which counts the camera tile
     * when it is shown.
     */
    public interface OnItemClickListener {

        /**
         * @param position 点击的position
         * @param isSelect 是否选择加载圖片 ,当非多选时该参数为false
         * @param mulChoice 点击类型：0拍照，1多选，2单选
         */
        void onItemClick(View v, int position, boolean isSelect, int mulChoice);

        void onItemLongClick(View v, int position);
    }

    /**
     * Click handlers are attached during binding only when a listener is set, so set it before the
     * list is bound, or tiles already bound get none until they rebind.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    public boolean isMulChoice() {
        return isMulChoice;
    }

    public void setMulChoice(boolean mulChoice) {
        this.isMulChoice = mulChoice;
    }

    /**
     * Uses normal mode, so a camera tile is shown first.
     */
    public ImageAdapter(Context context, ArrayList<ImageEntity> array, boolean isMulChoice) {
        this(context, array, isMulChoice, false);

    }

    public ImageAdapter(Context context, ArrayList<ImageEntity> array, boolean isMulChoice, boolean isShotAlbum) {
        this.context = context;
        mImages =  array;
        imageLoaderUtil = new ImageLoaderUtil(context);
        screenWidth = getScreenWidth();
        // Tile side in pixels is a third of the screen width after a 20 px allowance, e.g. a 1080
        // px wide screen gives (1080 - 20) / 3 = 353.
        destWidth = (screenWidth - (16 + 4)) / 3;
        destHeight = (screenWidth - (16 + 4)) / 3;
        this.isMulChoice = isMulChoice;
        isScreenShot = isShotAlbum;
    }
       /**
        * Every view type inflates the same layout; the checkbox is made visible only for the
        * multi-choice type, and an unknown type leaves the layout's own visibility.
        */
       @Override
    public ImageVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_image_pick, parent, false);
        ImageVH viewHolder = new ImageVH(v);
           switch (viewType) {
               case typeCaputure:
                   viewHolder.iv_select.setVisibility(View.GONE);
                   break;
               case typeMulChoice:
                   viewHolder.iv_select.setVisibility(View.VISIBLE);
                   break;
               case typeSingleChoice:
                   viewHolder.iv_select.setVisibility(View.GONE);
                   break;
           }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageVH holder, int position) {
        //因為使用載荷機制所以此方法不在繼續使用。
    }

    /**
     * If the first payload is Boolean true, only the checkbox is refreshed from isSelect, so a
     * selection change can be pushed with notifyItemChanged(pos, true) without reloading the
     * image. With no payloads the whole tile is bound, and a first payload that is not a Boolean
     * fails the cast.
     */
    @Override
    public void onBindViewHolder(final ImageVH viewHolder, int position, List<Object> payloads) {
       super.onBindViewHolder(viewHolder, position, payloads);
        // Captured for the click handlers below; it is the position at bind time and does not
        // follow later moves.
        final int position1 = position;
        ImageEntity item = null;
        // Maps the adapter position to a list index, e.g. in normal mode position 3 reads
        // mImages.get(2), while position 0 is the camera tile and leaves item null.
        if (isScreenShot){
           item = mImages.get(position);
       }else
           if (position > 0){
           item = mImages.get(position - 1);
       }

        if (payloads.size() > 0 && (Boolean) payloads.get(0)) {
            viewHolder.iv_select.setChecked(item.isSelect == 1 ? true : false);
        } else {
            // Sizes the image to destWidth by destHeight only when it has no layout params yet.
            if (viewHolder.iv_photo.getLayoutParams() == null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(destWidth, destHeight);
                viewHolder.iv_photo.setLayoutParams(lp);
            }

            // Camera tile: a click reports typeCaputure with isSelect false.
            if (!isScreenShot && (position == 0) && item == null) {
                viewHolder.iv_photo.setImageDrawable(getDrawable(context, R.drawable.camera));
                viewHolder.tv_picname.setText("拍 照 上 传");
                viewHolder.tv_picname.setTextColor(Color.RED);
                if (listener != null)
                    viewHolder.rlPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(v, position1, false, typeCaputure);
                        }
                    });
            } else {
                viewHolder.tv_picname.setText(item.picName);
                // Videos are recognised only by the .mp4 suffix of picName and get a duration
                // label and a Glide load with a placeholder for loading and errors. Other files go
                // through ImageLoaderUtil at a third of the screen width.
                if (item.picName.endsWith(".mp4")) {
                    int duration = 0;
                    // Any failure while reading the duration leaves it at 0, which shows as
                    // 00:00:00.
                    try {
                        duration = CommonHelper.getDurationByUri(context, Uri.parse(item.url));
                    } catch (IllegalArgumentException e2) {
                    } catch (Exception e) {
                    }
                    viewHolder.tv_duration.setVisibility(View.VISIBLE);
                    // The value is split into hours, minutes and seconds, each padded to two
                    // digits. For example, 7 gives 00:00:07.
                    viewHolder.tv_duration.setText(String.format("%02d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60));
                    Glide.with(context).load(item.url).apply(RequestOptions.placeholderOf(R.drawable.img_placeholder))
                            .apply(RequestOptions.errorOf(R.drawable.img_placeholder)).apply(RequestOptions.centerCropTransform())
                            .into(viewHolder.iv_photo);
                } else {
                    viewHolder.tv_duration.setVisibility(View.GONE);
                    imageLoaderUtil.setAsyncBitmapFromSD(item.url, viewHolder.iv_photo, screenWidth / 3, false, false,
                            true);
                }
                // The checkbox mirrors isSelect for every non-camera tile, though it is only
                // visible when the view type or a tap has shown it.
                viewHolder.iv_select.setChecked(item.isSelect == 1 ? true : false);
                if (listener != null) {
                    viewHolder.rlPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A multi-choice tap flips the checkbox itself and reports the new
                            // state. The entity's isSelect is not changed here, so the listener
                            // has to update it, or a later full rebind resets the box.
                            if (isMulChoice) {//多选
                                viewHolder.iv_select.setVisibility(View.VISIBLE);
                                viewHolder.iv_select.setChecked(viewHolder.iv_select.isChecked() ? false : true);
                                listener.onItemClick(v, position1, viewHolder.iv_select.isChecked(), typeMulChoice);
                                CommonHelper.addAnimation(viewHolder.iv_select);
                            } else {
                                listener.onItemClick(v, position1, false, typeSingleChoice);
                                CommonHelper.addAnimation(v);
                            }
                        }
                    });
                    // Returning true consumes the long press, so it does not also fire the click
                    // handler.
                    viewHolder.rlPhoto.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            listener.onItemLongClick(v, position1);
                            return true;
                        }
                    });
                }

            }

        }
    }

    /**
     * Position 0 is the camera type in normal mode and multi-choice in screenshot mode; every
     * other position follows isMulChoice, e.g. false gives typeSingleChoice.
     */
    @Override
    public int getItemViewType(int position) {
        int i;
        if (position == 0) {
            i = (isScreenShot == true ? typeMulChoice : typeCaputure);
        } else {
            i = (isMulChoice == true ? typeMulChoice : typeSingleChoice);
        }
        return i;
    }

    /**
     * The id is the entity's hashCode, which is its url's hash when url is set.
     */
    @Override
    public long getItemId(int position) {
        return mImages.get(position).hashCode();
    }

    /**
     * Adds one slot for the camera tile unless in screenshot mode, so an empty list still shows
     * one tile in normal mode.
     */
    @Override
    public int getItemCount() {
        return isScreenShot ? mImages.size() : mImages.size() + 1;
    }

    /**
     * 获取屏幕宽度
     *
     * @return
     */
   public static int getScreenWidth() {
        // Taken from the system resources rather than the adapter's context.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels;
    }

    // 通过路径获取对应的ImageEntity
    public ImageEntity getEntityByUri(String path) {
        // Linear scan that returns the first entry whose url equals path, or null when none
        // matches.
        for (ImageEntity entity : mImages) {
            if (entity.url.equals(path)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * One pickable file: its path or URI, a 0/1 selection flag and a display name; hashing and
     * equality go by url.
     */
    public static class ImageEntity implements Serializable,Parcelable {
        public String url;
        public int isSelect;//0:  未选中，1：选中
        public String picName;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeInt(this.isSelect);
            dest.writeString(this.picName);
        }

        public ImageEntity() {
        }

        protected ImageEntity(Parcel in) {
            this.url = in.readString();
            this.isSelect = in.readInt();
            this.picName = in.readString();
        }

        public static final Parcelable.Creator<ImageEntity> CREATOR = new Parcelable.Creator<ImageEntity>() {
            @Override
            public ImageEntity createFromParcel(Parcel source) {
                return new ImageEntity(source);
            }

            @Override
            public ImageEntity[] newArray(int size) {
                return new ImageEntity[size];
            }
        };

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ImageEntity{");
            sb.append("url='").append(url).append('\'');
            sb.append(", isSelect=").append(isSelect).append('\'');
            sb.append(", picName=").append(picName).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int hashCode() {
            // Entities with the same url hash alike, so they match in hash-based collections; with
            // a null url the identity hash is used.
            return url != null ? url.hashCode() : super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Another ImageEntity is equal when the hash codes match, which for non-null urls
            // means the url hashes; any other object falls back to identity.
            return obj instanceof ImageEntity ? obj.hashCode() == hashCode() : super.equals(obj);
        }
    }


    /**
     * Returns null for a null context or a negative id. On API 21 and up the two-argument
     * getDrawable is called with no theme, and older versions use the one-argument form.
     */
    public static Drawable getDrawable(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (context == null || id < 0)
            return null;

        if (version >= 21) {
            return context.getResources().getDrawable(id, null);
        } else {
            return context.getResources().getDrawable(id);
        }
    }
}
