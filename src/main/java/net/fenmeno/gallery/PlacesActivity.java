/*
 * Shows geotagged media as clustered pins on a Leaflet map inside a WebView and opens the viewer
 * on a tapped cluster. onCreate sets up the WebView and a JavaScript bridge named Gallery, then a
 * background thread joins stored coordinates with loaded items, fills byId and writes the points
 * into the generated page. A marker click calls Gallery.open with comma-joined ids. openIds
 * resolves those ids through byId, stages the matching items in Shared.items newest first and
 * starts ViewerActivity at index 0.
 */
package net.fenmeno.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Photos plotted on a map, tapping a pin opens the viewer on the matching photos. */
public class PlacesActivity extends Activity {

    /**
     * Holds only items that have coordinates. It is filled on the loader thread before the page is
     * loaded, so every id the page can send back was plotted.
     */
    private final Map<Long, Item> byId = new HashMap<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        WebView map = new WebView(this);
        WebSettings set = map.getSettings();
        set.setJavaScriptEnabled(true);
        // the page never needs the filesystem, its tiles come over the network
        set.setAllowFileAccess(false);
        setContentView(map);

        // Bridge methods run off the UI thread, so open hands the csv to openIds on the UI thread
        // before it touches activity state or starts an activity.
        map.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void open(String csv) {
                runOnUiThread(() -> openIds(csv));
            }
        }, "Gallery");

        new Thread(() -> {
            StringBuilder pts = new StringBuilder("[");
            int n = 0;
            try {
                // Items with no coordinate entry are skipped. If anything throws, the triples
                // gathered so far are still closed with ']' and shown.
                Map<Long, double[]> coords = EmbedStore.get(this).placesAll();
                List<Item> all = MediaLoader.load(getContentResolver(),
                        EmbedStore.get(this).takenAll());
                for (Item it : all) {
                    double[] ll = coords.get(it.id);
                    if (ll == null) continue;
                    byId.put(it.id, it);
                    // n++ > 0 adds a comma before every triple but the first, so two items give
                    // [[lat,lon,id],[lat,lon,id]].
                    if (n++ > 0) pts.append(',');
                    pts.append('[').append(ll[0]).append(',').append(ll[1])
                            .append(',').append(it.id).append(']');
                }
            } catch (Throwable t) {
                Log.w("PGALLERY", "places", t);
            }
            pts.append(']');
            // The lambda needs an effectively final copy of n.
            int count = n;
            String html = page(pts.toString());
            runOnUiThread(() -> {
                map.loadDataWithBaseURL("https://localhost/", html, "text/html", "utf-8", null);
                Toast.makeText(this, count == 0
                                ? "No photos with a location yet (only indexed photos that the camera tagged with GPS)."
                                : count + " photos with a location",
                        Toast.LENGTH_LONG).show();
            });
        }, "places").start();
    }

    private void openIds(String csv) {
        ArrayList<Item> hit = new ArrayList<>();
        // Pieces that aren't numbers are ignored and unknown ids are dropped; if nothing resolves,
        // no viewer opens.
        for (String s : csv.split(",")) {
            try {
                Item it = byId.get(Long.parseLong(s.trim()));
                if (it != null) hit.add(it);
            } catch (NumberFormatException ignored) {
            }
        }
        if (hit.isEmpty()) return;
        // Sorts by dateMillis descending, so index 0 is the newest photo in the cluster.
        hit.sort((a, b) -> Long.compare(b.dateMillis, a.dateMillis));
        Shared.items = hit;
        startActivity(new Intent(this, ViewerActivity.class).putExtra("index", 0));
    }

    // points is a JSON array of [lat, lon, id] triples; the page clusters them per zoom level.
    static String page(String points) {
        // Each redraw buckets points into square cells of 360/2^zoom/4 degrees; at zoom 2 that is
        // 22.5 degrees. A cluster's marker sits at the mean of its points and is 30, 34 or 40 px
        // wide for up to 9, up to 99 or more points. With points, the view fits their bounds
        // padded 20% and capped at zoom 14; with none, it uses a fixed view at zoom 10.
        return "<!doctype html><html><head><meta name=viewport content="
                + "'width=device-width,initial-scale=1'>"
                + "<link rel=stylesheet href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'>"
                + "<script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script>"
                + "<style>html,body,#m{height:100%;margin:0}"
                + ".b{background:#2E7D32;color:#fff;border-radius:50%;text-align:center;"
                + "font:bold 12px/30px sans-serif;border:2px solid #fff;"
                + "box-shadow:0 1px 4px #0006}</style></head>"
                + "<body><div id=m></div><script>"
                + "var P=" + points + ";"
                + "var map=L.map('m',{zoomControl:true});"
                + "L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',"
                + "{maxZoom:19,attribution:'&copy; OpenStreetMap'}).addTo(map);"
                + "var layer=L.layerGroup().addTo(map);"
                + "function draw(){layer.clearLayers();var z=map.getZoom(),"
                + "cell=360/Math.pow(2,z)/4,g={};"
                + "P.forEach(function(p){var k=Math.floor(p[0]/cell)+':'+Math.floor(p[1]/cell);"
                + "(g[k]=g[k]||{n:0,la:0,lo:0,ids:[]});g[k].n++;g[k].la+=p[0];g[k].lo+=p[1];"
                + "g[k].ids.push(p[2]);});"
                + "for(var k in g){var c=g[k],s=c.n>99?40:c.n>9?34:30;"
                + "var mk=L.marker([c.la/c.n,c.lo/c.n],{icon:L.divIcon({className:'',"
                + "html:'<div class=b style=\"width:'+s+'px;height:'+s+'px;line-height:'"
                + "+s+'px\">'+c.n+'</div>',iconSize:[s,s]})});"
                + "(function(ids){mk.on('click',function(){Gallery.open(ids.join(','));});"
                + "})(c.ids);mk.addTo(layer);}}"
                + "if(P.length){var b=L.latLngBounds(P.map(function(p){return [p[0],p[1]];}));"
                + "map.fitBounds(b.pad(0.2),{maxZoom:14});}else map.setView([40.7,-73.9],10);"
                + "map.on('zoomend',draw);draw();"
                + "</script></body></html>";
    }
}
