/*
 * Fills a list with POI rows, each given as a string map with description, angle, distance,
 * speedlimit and categoryid keys. getView inflates a row or reuses a recycled one, and caches its
 * child views in a ViewHolder kept as the row's tag. It then draws the category icon with a
 * speed-limit label, the description, a rotated direction arrow and the distance. Each bitmap is
 * scaled to a square of mPOIIconSize × 30 pixels, and the icon comes from POI.getPOIIcon.
 */
package de.velmerix.piPOIAlert;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class POIArrayAdapter extends SimpleAdapter
{
	private final Activity mContext;
	private final ArrayList<Map<String, String>> mValues;
	/**
	 * Scale factor: icons and arrow measure factor × 30 pixels and the label text factor × 7, e.g.
	 * 60 and 14 for a factor of 2.
	 */
	private int mPOIIconSize;

    /**
     * Caches child view lookups so a recycled row skips findViewById.
     */
    static class ViewHolder
    {
        public ImageView image_poiicon;
        public TextView text_poiicon;
        public TextView text_poidescription;
        public ImageView image_poidirection;
        public TextView text_poidistance;
    }
    /**
     * These keys and ids go to SimpleAdapter, but getView below sets every field itself from
     * mValues.
     */
    static String[] mFrom = {"description", "angle", "distance", "speedlimit", "categoryid"};
	static int[] mTo = {R.id.text_poidescription, R.id.img_poidirection, R.id.text_poidistance, R.id.text_poiicontext};
	
	public POIArrayAdapter(Activity context, ArrayList<Map<String, String>> values, int aPOIIconSize)
	{
		super(context, values, R.layout.listview_poilist, mFrom, mTo);
		mContext = context;
		mValues = values;
		mPOIIconSize = aPOIIconSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
		// reuse views
        if (rowView == null)
        {
            // get layout inflater
            LayoutInflater inflater = mContext.getLayoutInflater();
		    
            // create row view
            rowView = inflater.inflate(R.layout.listview_poilist, parent, false);
            
            if (rowView != null)
            {
	            // configure view holder
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.image_poiicon = (ImageView)rowView.findViewById(R.id.img_poiicon);
	            viewHolder.text_poiicon = (TextView)rowView.findViewById(R.id.text_poiicontext);
	            viewHolder.text_poidescription = (TextView)rowView.findViewById(R.id.text_poidescription);
	            viewHolder.image_poidirection = (ImageView)rowView.findViewById(R.id.img_poidirection);
	            viewHolder.text_poidistance = (TextView)rowView.findViewById(R.id.text_poidistance);
	            // The holder stored as the tag is read back below for both new and recycled rows.
	            rowView.setTag(viewHolder);
	        	            	            
	            // define poi icon layout size
	            rowView.findViewById(R.id.layout_poiicon).setLayoutParams(new LinearLayout.LayoutParams(mPOIIconSize * 30, mPOIIconSize * 30));

	            // define poi direction layout size
	            rowView.findViewById(R.id.layout_poidirection).setLayoutParams(new LinearLayout.LayoutParams(mPOIIconSize * 30, mPOIIconSize * 30));
	        }
        }
        
        // no row view could be created
        if (rowView == null) return null;
        
        // fill data
        ViewHolder holder = (ViewHolder)rowView.getTag();
        // categoryid must be a numeric string; a missing or non-numeric value throws
        // NumberFormatException here, which is not caught.
        final int category_id = Integer.valueOf(mValues.get(position).get("categoryid"));
        
        // set poi icon
        holder.image_poiicon.setImageResource(POI.getPOIIcon(category_id));
        
        // need to scale icon due to setImageResource / setImageDrawable is called
        final Drawable drawing_poiicon = holder.image_poiicon.getDrawable();
        // A null drawable stays null and skips the block; a drawable that is not a BitmapDrawable
        // would throw ClassCastException.
        final BitmapDrawable bitmapDrawablePOIIcon = ((BitmapDrawable)drawing_poiicon); 
        if (bitmapDrawablePOIIcon != null)
        {
	        final Bitmap bitmap_poiicon = bitmapDrawablePOIIcon.getBitmap();
	        if (bitmap_poiicon != null)
	        {
				// Scaling happens on every call because setImageResource resets the view to the
				// resource's own size.
				final Bitmap bitmap_scaledpoiicon = Bitmap.createScaledBitmap(bitmap_poiicon, mPOIIconSize * 30, mPOIIconSize * 30, true);
		        holder.image_poiicon.setImageBitmap(bitmap_scaledpoiicon);
		        
		        // set poi icon text
		        holder.text_poiicon.setTextSize(mPOIIconSize * 7);
		        // Stays -1 when speedlimit is missing or non-numeric, and then no number is shown.
		        int speedlimit = -1;
		        try
		        {
		        	speedlimit = Integer.valueOf(mValues.get(position).get("speedlimit"));
		        }
				catch (Exception ex) {} // something went wrong; may happen if mValues has not numeric string
				// A positive limit shows as digits. Otherwise variable category 3 shows "V" and
				// camera categories 1, 2 and 4 show "?". For any other category the text is not
				// set here.
				if (speedlimit > 0) holder.text_poiicon.setText("" + speedlimit);
				else
				{
					if (category_id == 3) holder.text_poiicon.setText("V");
					else if ((category_id == 1) || (category_id == 2) || (category_id == 4)) holder.text_poiicon.setText("?");
				}
	        }
        }
		
        // set description
        holder.text_poidescription.setText(mValues.get(position).get("description"));
        
        // configure angle matrix to rotate direction arrow
		final Matrix matrix_rotate = new Matrix();
		// postRotate turns clockwise, so the negated angle turns the arrow counterclockwise, e.g.
		// "90" gives -90 degrees; the value must parse as a double.
		matrix_rotate.postRotate((float)-Double.valueOf(mValues.get(position).get("angle")).doubleValue());
		// Reloading the unrotated arrow each time keeps rotations from adding up on recycled rows.
		holder.image_poidirection.setImageResource(R.drawable.ic_arrow_thin_white);
        final Drawable drawing_arrow = holder.image_poidirection.getDrawable();
        final BitmapDrawable bitmapDrawableArrow = ((BitmapDrawable)drawing_arrow);
        if (bitmapDrawableArrow != null)
        {
	        final Bitmap bitmap_arrow = bitmapDrawableArrow.getBitmap();
	        if (bitmap_arrow != null)
	        {
				// scale bitmap
				final Bitmap bitmap_scaledarrow = Bitmap.createScaledBitmap(bitmap_arrow, mPOIIconSize * 30, mPOIIconSize * 30, true);
				
				// rotated bitmap
				final Bitmap bitmap_rotatedscaledarrow = Bitmap.createBitmap(bitmap_scaledarrow, 0, 0, bitmap_scaledarrow.getWidth(), bitmap_scaledarrow.getHeight(), matrix_rotate, true);
		        // The distance text is set only in this branch, so it changes only when the arrow
		        // bitmap could be built.
		        holder.image_poidirection.setImageBitmap(bitmap_rotatedscaledarrow);

		        // set distance
		        holder.text_poidistance.setText(mValues.get(position).get("distance"));
	        }
        }

        // return
        return rowView;
	}
}
