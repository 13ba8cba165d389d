package org.syviro.gpsstatus.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe affiche l'ensemble des satellites reçus.
 */
public class SurfaceViewSatellitesView extends SurfaceView implements View.OnTouchListener
{
    private Paint paint = new Paint();
    /**
     * Degrees, applied to the whole view with setRotation at the end of onDraw.
     */
    private float heading = 0;
    private Iterable<GpsSatellite> gpsSatelliteIterable = null;
    private float lastY = 0;

    public SurfaceViewSatellitesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A SurfaceView skips onDraw unless told otherwise.
        setWillNotDraw(false);
        // The view handles its own touches so it can be turned by hand in manual mode.
        setOnTouchListener(this);
    }

    /**
     * Met à jour le dernier cap.
     */
    public void setHeading(float heading)
    {
        this.heading = heading;
    }

    /**
     * Met une liste de satellite.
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
        int colorBackground = sharedPref.getInt("colorBackground", Color.WHITE);
        int colorText = sharedPref.getInt("colorText", Color.BLACK);

        // Affiche le fond
        canvas.drawColor(colorBackground);

        // Calcul la taille utile
        float hauteurUtile = getHeight();
        // Keeps the plot square by using the smaller side. Example: 1080x1500 gives 1080, with
        // decalageX 0 and decalageY 210.
        if (hauteurUtile > canvas.getWidth()) hauteurUtile = getWidth();

        // Calcul l'offset pour rectifier le décalage du canva
        float decalageX = (getWidth()-hauteurUtile)/2;
        float decalageY = (getHeight()-hauteurUtile)/2;

        // Affiche une échelle en arrière plan (horizon, lignes N,S,O,E et centre)
        paint.setTextSize(30);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorText);
        paint.setStrokeWidth(5);
        canvas.drawCircle(hauteurUtile/2+decalageX, hauteurUtile/2+decalageY, hauteurUtile/2-20, paint);
        // A satellite at 60° elevation lands near this inner circle, because cos 60° = 0.5 halves
        // the radius.
        canvas.drawCircle(hauteurUtile/2+decalageX, hauteurUtile/2+decalageY, hauteurUtile/4-5, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(hauteurUtile/2+decalageX, hauteurUtile/2+decalageY, 10, paint);
        canvas.drawLine(hauteurUtile/2+decalageX, 20+decalageY, hauteurUtile/2+decalageX, hauteurUtile-20+decalageY, paint);
        canvas.drawLine(20+decalageX, hauteurUtile/2+decalageY, hauteurUtile-20+decalageX, hauteurUtile/2+decalageY, paint);
        paint.setColor(Color.BLUE);
        canvas.drawText("N", hauteurUtile/2+decalageX-5, 20+decalageY, paint);
        canvas.drawText("S", hauteurUtile/2+decalageX-5, hauteurUtile-5+decalageY, paint);
        canvas.drawText("W", 0+decalageX-5, hauteurUtile/2+10+decalageY, paint);
        canvas.drawText("E", hauteurUtile-15+decalageX, hauteurUtile/2+10+decalageY, paint);

        // Vérifie la liste de satellite
        paint.setStyle(Paint.Style.FILL);
        if (gpsSatelliteIterable != null)
        {
            List<GpsSatellite> gpsSatelliteList = new ArrayList<>();
            float min = 500;
            float max = 0;

            // Lit les satellites envoyés
            for (GpsSatellite gpsSatellite : gpsSatelliteIterable)
            {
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
            max -= min;
            // Equal SNRs, or a single one, leave no spread. The scale then starts 1 below them, so
            // that they are drawn as the strongest: green.
            if (max == 0)
            {
                min -= 1;
                max = 1;
            }

            // Affiche tous les satellites de la liste
            for (int i = 0; i < gpsSatelliteList.size(); i++)
            {
                if (gpsSatelliteList.get(i).getSnr() > 0)
                {
                    // Calcul la position du satellite sur l'écran
                    float x = (hauteurUtile / 2 - 5) * (float) Math.cos(Math.toRadians(gpsSatelliteList.get(i).getAzimuth() - 90));
                    // Subtracting 90° puts azimuth 0 at the top. Because screen y grows downward,
                    // azimuth then turns clockwise, with 90° on the E side. The radius shrinks
                    // with cos(elevation), so the zenith is at the centre and the horizon at the
                    // rim. Example: side 1000, azimuth 90, elevation 60 gives x 747.5, y 500.
                    x = hauteurUtile / 2 + x * (float) Math.cos(Math.toRadians(gpsSatelliteList.get(i).getElevation()));
                    float y = (hauteurUtile / 2 - 5) * (float) Math.sin(Math.toRadians(gpsSatelliteList.get(i).getAzimuth() - 90));
                    y = hauteurUtile / 2 + y * (float) Math.cos(Math.toRadians(gpsSatelliteList.get(i).getElevation()));

                    // Calcule la couleur du cercle (jaune ou rouge ou verte)
                    int g = (int) ((gpsSatelliteList.get(i).getSnr() - min) * 510 / max);
                    // Same red-to-green scale as the bar list: weakest is red, middle yellow,
                    // strongest green.
                    if (g > 255) g = 255;
                    int r = (int) ((max - (gpsSatelliteList.get(i).getSnr() - min)) * 510 / max);
                    if (r > 255) r = 255;
                    paint.setColor(Color.rgb(r, g, 0));

                    // Affiche un cercle
                    canvas.drawCircle(x+decalageX, y+decalageY, 30, paint);

                    // Affiche le numéro du satellite
                    paint.setColor(colorText);
                    // The small offset roughly centres the PRN inside the 30 px circle.
                    canvas.drawText(""+gpsSatelliteList.get(i).getPrn(), x-6+decalageX, y+6+decalageY, paint);

                }
            }
        }

        // Applique le cap à la vue
        setRotation(heading);
    }

    /**
     * Permet de rotationner l'image avec les doigts.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Contrôle si la méthode manuelle d'affichage (avec les doigts) est active
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String bearing = sharedPref.getString("listBearing", "gps");
        // Only manual mode turns the plot by touch; the default "gps" ignores drags.
        if (bearing.equals("manual"))
        {
            switch (motionEvent.getAction())
            {
                // Mémorise la position Y du doigt si on touche l'écran
                case MotionEvent.ACTION_DOWN:
                    lastY = motionEvent.getY();
                    break;

                // Modifie le cap si l'on glisse le doigt à droite ou à gauche
                case MotionEvent.ACTION_MOVE:
                    float sens;
                    // Dragging up on the left half or down on the right half is a clockwise motion
                    // and gives a positive sens.
                    if (motionEvent.getX() < view.getWidth()/2)
                    {
                        sens = lastY - motionEvent.getY();
                    }
                    else
                    {
                        sens = motionEvent.getY() - lastY;
                    }
                    // Each move event changes the heading by exactly one degree, whatever the drag
                    // distance. A sens of 0 counts as clockwise.
                    if (sens < 0)
                    {
                        heading--;
                        // Wraps at the ends; both 0 and 360 can be stored and mean the same
                        // direction.
                        if (heading < 0) heading = 360;
                    }
                    else
                    {
                        heading++;
                        if (heading > 360) heading = 0;
                    }
                    // The next move is measured from this event, not from the touch-down point.
                    lastY = motionEvent.getY();
                    // Redraws the view, and onDraw then applies the new heading with setRotation.
                    this.invalidate();
                    break;
            }
        }
        // Consumes every event, even outside manual mode, so the move events keep arriving after a
        // touch-down.
        return true;
    }
}
