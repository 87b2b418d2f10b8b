package net.cyletra.shakethemall;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Skin chooser that ShakeSettings starts for a result: the tinted default droid, the skins built
 * into the resources and the complete skins on the SD card. The chosen name is the result's data.
 */
public class SkinList extends ListActivity {
	/**
	 * Display names of the skins in res/drawable. SkinManager turns "Big Daddy" into big_daddy_*.
	 */
	private static final String[] BUILT_IN_SKINS = { "Big Daddy", "Kratos", "Megaman", "Metroid",
			"Ryu", "Sack Boy", "Vault Boy" };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		List<String> skins = new ArrayList<String>();
		skins.add(ShakeSettings.DROIDS_TYPE_DEFAULT);
		skins.addAll(Arrays.asList(BUILT_IN_SKINS));
		skins.addAll(Arrays.asList(SkinManager.listSkinsFromSDCard()));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, skins));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().setData(Uri.parse((String) list.getItemAtPosition(position))));
		finish();
	}
}
