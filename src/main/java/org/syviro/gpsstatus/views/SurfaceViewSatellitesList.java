package org.syviro.gpsstatus.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe affiche une liste de satellite avec leur SNR.
 */
public class SurfaceViewSatellitesList extends SurfaceView
{
    /**
     * Shared by the grid, bars and labels; colour, style and stroke are reset before each use in
     * onDraw.
     */
    private Paint paint = new Paint();
    private Iterable<GpsSatellite> gpsSatelliteIterable = null;

    public SurfaceViewSatellitesList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A SurfaceView skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    /**
     * Mettre une liste de satellite.
     */
    public void setGpsSatelliteIterable(Iterable<GpsSatellite> gpsSatelliteIterable)
    {
        this.gpsSatelliteIterable = gpsSatelliteIterable;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Lit les préférences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Without saved preferences, the chart is black on white.
        int colorBackground = sharedPref.getInt("colorBackground", Color.WHITE);
        int colorText = sharedPref.getInt("colorText", Color.BLACK);

        // Affiche le fond
        canvas.drawColor(colorBackground);

        // Affiche une échelle en arrière plan
        paint.setTextSize(30);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorText);
        paint.setStrokeWidth(5);
        // Bars rise from a baseline 35 px above the bottom edge, which leaves room for the PRN
        // labels. This leaves 65 px at the top. Example: height 500 gives 400, with grid lines at
        // y 465, 365, 265, 165 and 65.
        int hauteurUtile = getHeight()-100;
        canvas.drawLine(10, getHeight()-35, getWidth()-10, getHeight()-35, paint);
        // The quarter steps use integer division, so the inner lines can sit a pixel off an exact
        // quarter.
        canvas.drawLine(10, getHeight()-35-hauteurUtile/4, getWidth()-10, getHeight()-35-hauteurUtile/4, paint);
        canvas.drawLine(10, getHeight()-35-(hauteurUtile/4)*2, getWidth()-10, getHeight()-35-(hauteurUtile/4)*2, paint);
        canvas.drawLine(10, getHeight()-35-(hauteurUtile/4)*3, getWidth()-10, getHeight()-35-(hauteurUtile/4)*3, paint);
        canvas.drawLine(10, getHeight()-35-hauteurUtile, getWidth()-10, getHeight()-35-hauteurUtile, paint);

        // Vérifie la liste de satellite
        if (gpsSatelliteIterable != null)
        {
            List<GpsSatellite> gpsSatelliteList = new ArrayList<>();
            // Any positive SNR below 500 replaces this starting value, so after the loop min is
            // the weakest SNR kept.
            float min = 500;
            float max = 0;

            // Lit les satellites envoyés
            for (GpsSatellite gpsSatellite : gpsSatelliteIterable)
            {
                // Satellites with an SNR of 0 are left out of both the bars and the min/max range.
                if (gpsSatellite.getSnr() > 0)
                {
                    gpsSatelliteList.add(gpsSatellite);

                    if (max < gpsSatellite.getSnr())
                    {
                        max = gpsSatellite.getSnr();
                    }
                    if (min > gpsSatellite.getSnr())
                    {
                        min = gpsSatellite.getSnr();
                    }
                }
            }
            // From here on, max holds the spread between the strongest and weakest SNR, not the
            // peak. Example: SNRs 20, 30 and 40 give min 20 and max 20.
            max -= min;
            // Equal SNRs, or a single one, leave no spread. The scale then starts 1 below them, so
            // that they are drawn as the strongest: green, at full height.
            if (max == 0)
            {
                min -= 1;
                max = 1;
            }

            // Affiche les satellites de la liste tant qu'il reste de la place en largeur
            for (int i = 0, j = 0; i < gpsSatelliteList.size() && j*100+95 < getWidth()-10; i++, j++)
            {
                // Calcule la couleur de la barre (jaune ou rouge ou verte)
                int g = (int) ((gpsSatelliteList.get(i).getSnr() - min) * 510 / max);
                // Both channels scale to 0..510 and clip at 255. The weakest satellite is red
                // (255,0), the midpoint yellow (255,255) and the strongest green (0,255).
                if (g > 255) g = 255;
                int r = (int) ((max - (gpsSatelliteList.get(i).getSnr() - min)) * 510 / max);
                if (r > 255) r = 255;
                paint.setColor(Color.rgb(r, g, 0));

                // Affiche une barre
                canvas.drawRect(j*100+5, getHeight() - 35 - (gpsSatelliteList.get(i).getSnr() - min) * hauteurUtile / max, j*100+95, getHeight() - 36, paint);

                // Affiche le numéro du satellite en dessous et la valeur du SNR sur la barre
                paint.setColor(colorText);
                // Each satellite has a 100 px slot. The PRN sits near the slot's middle, inside
                // the bottom 35 px band.
                canvas.drawText(""+gpsSatelliteList.get(i).getPrn(), j*100+50, getHeight()-5, paint);
                // The SNR value is drawn 5 px above the top of its bar.
                canvas.drawText(""+gpsSatelliteList.get(i).getSnr(), j*100+10, getHeight() - 40 - (gpsSatelliteList.get(i).getSnr() - min) * hauteurUtile / max, paint);
            }
        }
    }
}
