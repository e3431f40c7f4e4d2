/*
 * Lets the user save a question locally under a name passed in by the calling screen, after
 * picking one of the types it also passes in. onCreate reads the type list, the name and a project
 * id from the intent extras. It shows the name in a read-only field and fills the spinner with a
 * prompt followed by every type's name. The accept button maps the chosen position back to a type
 * and builds a Pregunta with server id -1, answer 0, empty attachments and the project id. It
 * inserts it through PersonalDbHelper, closes the helper and returns RESULT_OK carrying the chosen
 * spinner position.
 */
package com.renrefen.seventyeight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrefen.seventyeight.databases.PersonalDbHelper;
import com.renrefen.seventyeight.entidades.Pregunta;
import com.renrefen.seventyeight.entidades.Tipo;

import java.util.ArrayList;

public class ActivityNuevaPregunta extends AppCompatActivity {

    private EditText etNombre;
    private Spinner spTipos;
    private Button btnAceptar;

    private ArrayList<Tipo> listaTipos;
    private int posicionSpinner;
    private String nombrePasado;
    private int idProyecto;

    private ProgressDialog dialog;
    private PersonalDbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_pregunta);

        // The extras must hold "listatipos" as a serializable ArrayList of Tipo; if getExtras() is
        // null this call throws, and if the list is absent listaTipos.size() below throws.
        listaTipos = (ArrayList<Tipo>) getIntent().getExtras().getSerializable("listatipos");
        posicionSpinner = getIntent().getExtras().getInt("posicionSpinner");
        nombrePasado = getIntent().getExtras().getString("nombrepasado");
        idProyecto = getIntent().getExtras().getInt("idproyecto");

        etNombre = (EditText) findViewById(R.id.etNuevaPreguntaNombre);
        // The name is shown but locked, so the question is saved with exactly the text passed in.
        etNombre.setEnabled(false);
        etNombre.setText(nombrePasado);
        dbHelper = new PersonalDbHelper(this);

        btnAceptar = (Button) findViewById(R.id.btnNuevaPreguntaAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A placeholder sits at spinner position 0, so position p maps to listaTipos[p-1].
                // Only position 0 is refused with the toast. spTipos is assigned further
                // down in onCreate; this handler only runs on a click, after onCreate has
                // finished.
                if(spTipos.getSelectedItemPosition() != 0){
                    int tipo = listaTipos.get(spTipos.getSelectedItemPosition()-1).getId();
                    Pregunta p = new Pregunta();
                    p.setNombre(etNombre.getText().toString());
                    p.setIdServidor(-1);
                    p.setIdTipo(tipo);
                    p.setRespuesta(0);
                    p.setAdjunto1("");
                    p.setAdjunto2("");
                    p.setAdjunto3("");
                    p.setIdproyecto(idProyecto);

                    // The helper is closed right after the single insert because finish() follows
                    // and nothing else in this activity uses it.
                    dbHelper.insertarSnag(p,tipo);
                    dbHelper.close();

                    // devolver a activity principal el spinner seleccionado
                    Intent intent = new Intent();
                    // The position keeps the prompt offset, e.g. the first real type comes back as
                    // 1, not 0.
                    intent.putExtra("posicionSpinner",spTipos.getSelectedItemPosition());
                    setResult(RESULT_OK,intent);
                    finish();
                }
                else{
                    Toast.makeText(ActivityNuevaPregunta.this, "Seleccione un tipo válido", Toast.LENGTH_LONG).show();
                }
            }
        });

        spTipos = (Spinner) findViewById(R.id.spNuevaPreguntaTipo);
        // The array is one longer than the list: with 3 types it has 4 entries, index 0 the prompt
        // and indices 1..3 the names at list indices 0..2. An empty list leaves only the prompt,
        // so every click shows the toast.
        String[] nombreTipos = new String[listaTipos.size()+1];
        nombreTipos[0] = "Selecciona un tipo";
        for(int i=1;i<nombreTipos.length;i++){
            nombreTipos[i] = listaTipos.get(i-1).getNombre();
        }

        spTipos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombreTipos));

    }
}
