/*
 * Shows image search results in a RecyclerView and returns the user's chosen image to the calling
 * activity. addAll replaces the list of Image results, and onBindViewHolder fills each row from
 * it. The row size, and whether the author name and avatar are shown, depend on the static
 * SearchActivity.heightMode. Tapping a row's image opens a dialog of the resolutions that item
 * offers. Picking one sets the activity result to that URL plus a file name and finishes the
 * activity.
 */
package com.belledex.yape.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;
import com.belledex.yape.SearchActivity;
import com.belledex.yape.utils.ColorUtil;
import com.belledex.yape.utils.Image;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchViewAdapter
        extends RecyclerView.Adapter<SearchViewAdapter.ImageViewHolder> {

  /**
   * Holds the views of one result row together with the Image last bound to it. The click listener
   * reads item when the tap happens, so it always acts on the row's current binding.
   */
  static class ImageViewHolder extends RecyclerView.ViewHolder {
    private AppCompatActivity mParent;
    public ImageView imageViewBackground;
    public CircleImageView imageViewProfile;
    public TextView userName;
    public TextView favorites;
    public TextView downloads;
    public Image item;

    public ImageViewHolder(View itemView, AppCompatActivity parent) {
      super(itemView);
      mParent = parent;
      imageViewBackground = (ImageView) itemView.findViewById(R.id.image);
      imageViewProfile = (CircleImageView) itemView.findViewById(R.id.profile_image);
      userName = (TextView) itemView.findViewById(R.id.user_name);
      favorites = (TextView) itemView.findViewById(R.id.text_view_favorites);
      downloads = (TextView) itemView.findViewById(R.id.text_view_downloads);
      imageViewBackground.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final AppCompatActivity parent = mParent;
          // A first pass counts the non-empty URLs so the three parallel arrays can be sized
          // exactly. The filling pass below must test the same four conditions, or idx would fall
          // short of the arrays or run past them.
          int num_of_choises = 0;

          if (item.webformatUrl != null && !item.webformatUrl.isEmpty())
            num_of_choises++;
          if (item.imageURL != null && !item.imageURL.isEmpty())
            num_of_choises++;
          if (item.largeImageURL != null && !item.largeImageURL.isEmpty())
            num_of_choises++;
          if (item.fullHDURL != null && !item.fullHDURL.isEmpty())
            num_of_choises++;

          String[] items = new String[num_of_choises];
          String[] urls  = new String[num_of_choises];
          String[] ids   = new String[num_of_choises];
          int idx = 0;

          // Slots are filled in this order: imageURL, fullHDURL, largeImageURL, then webformatUrl.
          // The dialog lists the choices in that order.
          if (item.imageURL != null && !item.imageURL.isEmpty()) {
            // replace strips every " (" from the label resource before it becomes a dialog entry.
            items[idx] = parent.getString(R.string.orig_res).replace(" (", "");
            // Every choice gets the same name: the part of previewUrl after its last '/'. For
            // example, "…/abc_150.jpg" gives "abc_150.jpg".
            ids[idx] = item.previewUrl.substring(item.previewUrl.lastIndexOf("/")+1);
            urls[idx] = item.imageURL; idx++;
          }

          if (item.fullHDURL != null && !item.fullHDURL.isEmpty()) {
            items[idx] = parent.getString(R.string.full_hd_res).replace(" (", "");
            ids[idx] = item.previewUrl.substring(item.previewUrl.lastIndexOf("/")+1);
            urls[idx] = item.fullHDURL; idx++;
          }

          if (item.largeImageURL != null && !item.largeImageURL.isEmpty()) {
            items[idx] = parent.getString(R.string.hd_res).replace(" (", "");
            ids[idx] = item.previewUrl.substring(item.previewUrl.lastIndexOf("/")+1);
            urls[idx] = item.largeImageURL; idx++;
          }

          if (item.webformatUrl != null && !item.webformatUrl.isEmpty()) {
            items[idx] = parent.getString(R.string.sd_res).replace(" (", "");
            ids[idx] = item.previewUrl.substring(item.previewUrl.lastIndexOf("/")+1);
            urls[idx] = item.webformatUrl;
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(parent);
          builder.setTitle(R.string.choose_quality);
          builder.setItems(items,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // which is the tapped entry's position, and the same index selects the matching
              // label, name and URL.
              Toast.makeText(parent, parent.getString(R.string.img_resolution) + items[which], Toast.LENGTH_SHORT).show();
              final Intent data = new Intent();
              data.putExtra("SELECTED_PIXABAY_NAME", ids[which]);
              data.putExtra("SELECTED_PIXABAY_URL", urls[which]);
              // The choice goes back to the caller as RESULT_OK with the two extras, and the
              // activity then closes.
              mParent.setResult(Activity.RESULT_OK, data);
              mParent.finish();
            }
          });
          builder.setCancelable(true);
          builder.create().show();
        }
      });
    }
  }

  /**
   * Backing list, replaced as a whole by addAll.
   */
  private List<Image> mImages = null;
  private AppCompatActivity mParent = null;

  public SearchViewAdapter(AppCompatActivity parent) {
    mImages = new ArrayList<>(10);
    mParent = parent;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public SearchViewAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.search_preview_item, parent, false);
    return new SearchViewAdapter.ImageViewHolder(v, mParent);
  }

  @Override
  public void onBindViewHolder(ImageViewHolder holder, int position) {
    ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
    Resources resources = holder.itemView.getResources();
    // heightMode is a static field shared with SearchActivity. "list" gives the taller list cell,
    // and any other value gives the grid cell height.
    if (SearchActivity.heightMode.equals("list"))
      params.height = (int)(resources.getDimension(R.dimen.image_cell_height_in_search_list));
    else params.height = (int)(resources.getDimension(R.dimen.image_cell_height_in_grid));
    holder.itemView.setLayoutParams(params);

    final Image item = mImages.get(position);

    // The random colour stays visible until Picasso draws the web-format image over it.
    holder.imageViewBackground.setBackgroundColor(ColorUtil.getRandomColor());
    if (SearchActivity.heightMode.equals("list"))
      holder.userName.setText(item.userName);
    else holder.userName.setText("");
    holder.favorites.setText(withSuffix(item.favoritesCount));
    holder.downloads.setText(withSuffix(item.downloadsCount));

    try {
      holder.itemView.getContext();

      // item is set before any loading, so the click listener sees this row's item even if a load
      // below throws.
      holder.item = item;
      Picasso.get().load(item.webformatUrl).into(holder.imageViewBackground);
      if (SearchActivity.heightMode.equals("list"))
        Picasso.get().load(item.userImageURL).into(holder.imageViewProfile);
      else holder.imageViewProfile.setImageBitmap(null);
    } catch (IllegalArgumentException ignored) {}
  }

  @Override
  public int getItemCount() {
    return mImages.size();
  }

  /**
   * Replaces the current results rather than appending, then redraws every row.
   */
  public void addAll(List<Image> imgs) {
    mImages.clear();
    mImages.addAll(imgs);
    notifyDataSetChanged();
  }

  /**
   * Abbreviates large counts. For 1500, exp = (int)(log 1500 / log 1000) = 1, so the result is 1.5
   * followed by 'k', as "1.5 k". Values under 1000 are printed as they are.
   */
  private static String withSuffix(long count) {
    if (count < 1000) return "" + count;
    int exp = (int) (Math.log(count) / Math.log(1000));
    return String.format("%.1f %c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp-1));
  }
}
