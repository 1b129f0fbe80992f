/*
 * Shows each device string as a two-line row. The string is split at newlines: the first part goes
 * into the upper label and the second into the lower one, and a missing part shows as empty text.
 */
package nl.zalretor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.zalretor.R;

public class DeviceArrayAdapter extends ArrayAdapter<String>{
	private final Activity context ;
	private final List<String> items ;
	
	public DeviceArrayAdapter(Activity context, List<String> items) {
		super(context, R.layout.nwdevicerow, items);
		this.context = context ;
		this.items = items ;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater(); 
		// A new row view is inflated on every call, and convertView is not used.
		View rowView = inflater.inflate(R.layout.nwdevicerow, null, true);
		TextView labelA = rowView.findViewById(R.id.label_DeviceItem1) ;
		TextView labelB = rowView.findViewById(R.id.label_DeviceItem2) ;
		// For "Printer\nOffice\nExtra", the name is "Printer", the location is "Office" and the
		// third part is ignored.
		String[] elements = items.get(position).split("\n") ;
		String name = elements.length > 0 ? elements[0] : "" ;
		String location = elements.length > 1 ? elements[1] : "" ;
		labelA.setText(name) ;
		labelB.setText(location) ;
		return rowView; 
	}
}
