/*
 * Shows each file entry as a row with an icon, a name and a type, taken from a string split at
 * newlines. Entries whose type is exactly "Folder" get the folder icon, names ending in ".pdf" get
 * the PDF icon, and all others get the default icon.
 */
package nl.zalretor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.zalretor.R;

/**
 * FileArrayAdapter
 * 
 * Adapter voor het file browsing
 */
public class FileArrayAdapter extends ArrayAdapter<String>{
	private final Activity context ;
	private final List<String> items ;
	
	public FileArrayAdapter(Activity context, List<String> items) {
		super(context, R.layout.filerow, items);
		this.context = context ;
		this.items = items ;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater(); 
		View rowView = inflater.inflate(R.layout.filerow, null, true);
		ImageView imageView = rowView.findViewById(R.id.icon_FileItem) ;
		TextView labelName = rowView.findViewById(R.id.label_FileItemName) ;
		TextView labelType = rowView.findViewById(R.id.label_FileItemType) ;
		// For "report.PDF\nFile", the name is "report.PDF" and the type is "File". A string
		// without a newline leaves the type empty.
		String[] elements = items.get(position).split("\n") ;
		String name = elements.length > 0 ? elements[0] : "" ;
		String type = elements.length > 1 ? elements[1] : "" ;
		labelName.setText(name) ;
		labelType.setText(type) ;
		// The type match is exact and case-sensitive, so "folder" is handled as a file.
		if(type.compareTo("Folder") == 0){
			imageView.setImageResource(R.drawable.folder);
		}else{
			// The extension check ignores case, so "report.PDF" still gets the PDF icon.
			if(name.toLowerCase().endsWith(".pdf"))
				imageView.setImageResource(R.drawable.pdf_icon);
			else
				imageView.setImageResource(R.drawable.icon);
		}
		return rowView; 
	}
	

}
