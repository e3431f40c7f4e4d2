/*
 * Hosts the navigation drawer and the fragment container. On create it subscribes to the Firebase
 * topic "news", reads idusuario from the default preferences, and builds the drawer from
 * R.array.drawer_items. It then shows FragmentoPrincipal and requests camera permission, or
 * storage permission if camera is already granted. Drawer taps go to apretadoEnElCajon, which maps
 * positions 0 to 5 to fragments through cambiarFragmento and treats position 6 as logout.
 * Fragments can read the user id through getIdusuario.
 */
package com.renrefen.seventyeight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrefen.seventyeight.adaptadores.AdaptadorDrawer;
import com.renrefen.seventyeight.databases.PersonalDbHelper;
import com.renrefen.seventyeight.entidades.ItemDrawer;
import com.renrefen.seventyeight.entidades.MarshMallowPermission;
import com.renrefen.seventyeight.fragmentos.FragmentoPrincipal;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectos;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosInforme;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosKilometraje;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosTickets;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosTrabajadores;
import com.renrefen.seventyeight.fragmentos.FragmentoProyectosWeeklyReport;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ListView lvDrawer;
    private ActionBarDrawerToggle toggle;
    private String[] titulosMenu;
    private ArrayList<ItemDrawer> itemsMenu;
    private android.support.v4.app.Fragment fragmento;
    private PersonalDbHelper dbHelper;
    private ConnectivityManager cm;
    private NetworkInfo netInfo;
    private String idusuario;
    private SharedPreferences prefs;
    private MarshMallowPermission marshMallowPermission;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbHelper = new PersonalDbHelper(this);
        dbHelper.close();
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        // String concatenation prints "null" if no registration token exists yet.
        Log.d("token de firebase", FirebaseInstanceId.getInstance().getToken() + " ");

        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        idusuario=prefs.getString("idusuario","");

        marshMallowPermission=new MarshMallowPermission(this);

        cargarDrawer();

        fragmento = new FragmentoPrincipal();
        cambiarFragmento(fragmento);

        if(!marshMallowPermission.checkPermissionForCamera()){
            marshMallowPermission.requestPermissionForCamera();
        }else if(!marshMallowPermission.checkPermissionForExternalStorage()){
            marshMallowPermission.requestPermissionForExternalStorage();
        }
    }


    private void cargarDrawer() {
        titulosMenu = getResources().getStringArray(R.array.drawer_items);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        lvDrawer = (ListView) findViewById(R.id.lvDrawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawerLayout);

        itemsMenu = new ArrayList<>();
        // Each string becomes one drawer row, so the order of the array resource fixes the
        // positions that apretadoEnElCajon switches on.
        for (int i = 0; i < titulosMenu.length; i++) {

            ItemDrawer d = new ItemDrawer();
            d.setTitle(titulosMenu[i]);

            itemsMenu.add(d);
        }

        AdaptadorDrawer adapter = new AdaptadorDrawer(this, R.layout.fila_drawer, itemsMenu);
        lvDrawer.setAdapter(adapter);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Opening or closing the drawer rebuilds the options menu.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.descDrawer, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.addDrawerListener(toggle);

        lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                apretadoEnElCajon(position);

            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the activity state is restored keeps the home icon matched to whether the
        // drawer is open.
        toggle.syncState();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        // The toggle handles the home button first and opens or closes the drawer itself; other
        // items are only checked when it declines.
        if(!toggle.onOptionsItemSelected(item)){
            if(item.getItemId()==R.id.menuDrawer){
                drawerLayout.openDrawer(GravityCompat.START);
            }else{
                ret=super.onOptionsItemSelected(item);
            }
        }

        return ret;

    }

    private void apretadoEnElCajon(int posicion) {

        // These positions must stay in step with the order of R.array.drawer_items. Any unmatched
        // position just closes the drawer.
        if (posicion == 0) {
            fragmento = new FragmentoProyectos();
            cambiarFragmento(fragmento);
        }else if(posicion==1){
            fragmento= new FragmentoProyectosTrabajadores();
            cambiarFragmento(fragmento);
        }else if(posicion==2){
            cambiarFragmento(new FragmentoProyectosInforme());

        }else if(posicion==3){
            cambiarFragmento(new FragmentoProyectosWeeklyReport());

        }else if(posicion==4){
            cambiarFragmento(new FragmentoProyectosTickets());

        }else if(posicion==5){
            cambiarFragmento(new FragmentoProyectosKilometraje());

        } else if (posicion == 6) {
            // Logout clears every preference, including user, pass and idusuario, so LogIn will
            // not auto-login.
            prefs.edit().clear().apply();

            Intent intent=new Intent(this,LogIn.class);
            startActivity(intent);
            finish();

        }

        drawerLayout.closeDrawer(GravityCompat.START);

    }

    public void cambiarFragmento(android.support.v4.app.Fragment fragmento) {
        this.fragmento = fragmento;

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Replace removes whatever fragment is in mainLayout, and the transaction is not added to
        // the back stack, so back leaves the activity rather than returning to the previous
        // fragment.
        fragmentManager.beginTransaction().replace(R.id.mainLayout, fragmento).commit();
    }



    /**
     * Returns the id read from preferences in onCreate, or an empty string if none was stored.
     */
    public String getIdusuario() {
        return idusuario;
    }


}
