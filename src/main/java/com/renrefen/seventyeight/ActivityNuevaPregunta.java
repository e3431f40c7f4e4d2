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

        // All four extras are read without defaults. A missing "listatipos" leaves the list null,
        // and the spinner setup below then throws when it reads size().
        this.listaTipos = (ArrayList<Tipo>) getIntent().getExtras().getSerializable("listatipos");
        this.posicionSpinner = this.getIntent().getExtras().getInt("posicionSpinner");
        this.nombrePasado = this.getIntent().getExtras().getString("nombrepasado");
        this.idProyecto = this.getIntent().getExtras().getInt("idproyecto");

        this.etNombre = (EditText) this.findViewById(R.id.etNuevaPreguntaNombre);
        // The question name comes from the caller and is shown read-only.
        this.etNombre.setEnabled(false);
        this.etNombre.setText(this.nombrePasado);
        this.dbHelper = new PersonalDbHelper(this);

        this.btnAceptar = (Button) this.findViewById(R.id.btnNuevaPreguntaAceptar);
        this.btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A placeholder sits at spinner position 0, so position p maps to listaTipos[p-1].
                // Only position 0 is refused with the toast. spTipos is assigned further
                // down in onCreate; this handler only runs on a click, after onCreate has
                // finished.
                if(ActivityNuevaPregunta.this.spTipos.getSelectedItemPosition() != 0){
                    int tipo = ActivityNuevaPregunta.this.listaTipos.get(ActivityNuevaPregunta.this.spTipos.getSelectedItemPosition()-1).getId();
                    Pregunta p = new Pregunta();
                    p.setNombre(ActivityNuevaPregunta.this.etNombre.getText().toString());
                    p.setIdServidor(-1);
                    p.setIdTipo(tipo);
                    p.setRespuesta(0);
                    p.setAdjunto1("");
                    p.setAdjunto2("");
                    p.setAdjunto3("");
                    p.setIdproyecto(ActivityNuevaPregunta.this.idProyecto);

                    // The new question has no server id yet (-1), no answer and empty attachments.
                    // The helper is closed right after because the activity finishes next.
                    ActivityNuevaPregunta.this.dbHelper.insertarSnag(p,tipo);
                    ActivityNuevaPregunta.this.dbHelper.close();

                    // devolver a activity principal el spinner seleccionado
                    Intent intent = new Intent();
                    // The caller gets back the raw spinner position, which includes the
                    // placeholder offset.
                    intent.putExtra("posicionSpinner",ActivityNuevaPregunta.this.spTipos.getSelectedItemPosition());
                    setResult(RESULT_OK,intent);
                    ActivityNuevaPregunta.this.finish();
                }
                else{
                    Toast.makeText(ActivityNuevaPregunta.this, "Seleccione un tipo válido", Toast.LENGTH_LONG).show();
                }
            }
        });

        this.spTipos = (Spinner) this.findViewById(R.id.spNuevaPreguntaTipo);
        // There is one extra slot for the placeholder. For example, 3 types give 4 entries, with
        // the types at positions 1 to 3.
        String[] nombreTipos = new String[listaTipos.size()+1];
        nombreTipos[0] = "Selecciona un tipo";
        for(int i=1;i<nombreTipos.length;i++){
            nombreTipos[i] = listaTipos.get(i-1).getNombre();
        }

        this.spTipos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombreTipos));

    }
}
