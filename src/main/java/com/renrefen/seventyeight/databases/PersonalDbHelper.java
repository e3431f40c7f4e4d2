/*
 * Stores question records (Pregunta) and plan images per project in a private local SQLite
 * database. The constructor opens or creates the database and runs both CREATE TABLE IF NOT EXISTS
 * statements, so a new instance is usable at once and repeated construction keeps existing data.
 * Questions live in the Snags table. insertarSnag and modificarPreguntaByIdPregunta write the same
 * columns, and the two readers rebuild Pregunta objects by cursor index. Plans live in Planos as
 * JPEG bytes and come back as decoded Bitmaps. One connection is held from construction until
 * close.
 */
package com.renrefen.seventyeight.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renrefen.seventyeight.entidades.Pregunta;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PersonalDbHelper {
    
    private static final String DATABASE_NAME = "SeventyEightDB";
    private static final String DATABASE_TABLE_SNAGS = "Snags";
    /**
     * The columns from x to idproyecto have no declared type, so SQLite gives them no affinity and
     * keeps each value in the storage class it was written with.
     */
    private static final String DATABASE_CREATE_SNAGS ="create table IF NOT EXISTS "+DATABASE_TABLE_SNAGS+"(_id integer primary key autoincrement, idtipo integer not null,foto text,plano text,nombre text,notas text,respuesta integer,idpregunta integer,fija integer"
    		+ ",adjunto1 text,adjunto2 text,adjunto3 text,x,y,ancho,alto,idplano,idproyecto);";
    private static final String DATABASE_TABLE_PLANOS = "Planos";
    private static final String DATABASE_CREATE_PLANOS ="create table IF NOT EXISTS "+DATABASE_TABLE_PLANOS+"(_id integer primary key autoincrement, idproyecto integer not null,foto BLOB);";
    private SQLiteDatabase db;
    /**
     * This order fixes cursor indexes 0 to 17 as read by both Pregunta readers; adding or moving a
     * name means changing those index reads too.
     */
    private static final String[] arrayNombresSnags = new String[]{"_id", "idtipo", "foto", "plano", "nombre", "notas", "respuesta",
    		"idpregunta", "fija", "adjunto1", "adjunto2", "adjunto3", "x", "y", "ancho", "alto", "idplano", "idproyecto"};
    private static final String[] arrayNombresPlanos = new String[]{"_id", "idproyecto", "foto"};

    public PersonalDbHelper(Context ctx) 
    {
        // MODE_PRIVATE limits the database file to this app.
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL(DATABASE_CREATE_SNAGS);
        db.execSQL(DATABASE_CREATE_PLANOS);
    }
    
    public boolean isOpen(){
    	return db.isOpen();
    }
    
    /**
     * After this, reads and writes on the same instance fail; reopening the database needs a new
     * helper.
     */
    public void close(){
    	db.close();
    }
    
    /**
     * SQLite assigns the row's _id, so p.getId() is not written, and idtipo comes from the
     * argument rather than from p. The row id returned by insert is not kept, so the new _id is
     * known only by reading the row back.
     */
    public void insertarSnag(Pregunta p, int idTipo){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("idtipo", idTipo);
    	initialValues.put("foto", p.getFoto());
    	initialValues.put("plano", p.getPlano());
    	initialValues.put("nombre", p.getNombre());
    	initialValues.put("notas", p.getNotas());
    	initialValues.put("respuesta", p.getRespuesta());
    	initialValues.put("idpregunta", p.getIdServidor());
    	initialValues.put("fija", p.getFija());
    	initialValues.put("adjunto1", p.getAdjunto1());
    	initialValues.put("adjunto2", p.getAdjunto2());
    	initialValues.put("adjunto3", p.getAdjunto3());
    	initialValues.put("x", p.getX());
    	initialValues.put("y", p.getY());
    	initialValues.put("ancho", p.getAncho());
    	initialValues.put("alto", p.getAlto());
    	initialValues.put("idplano", p.getIdplano());
    	initialValues.put("idproyecto", p.getIdproyecto());
    	db.insert(DATABASE_TABLE_SNAGS, null, initialValues);
    }
    
    public void insertarPlano(Bitmap b, int idProyecto){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("idproyecto", idProyecto);
    	// imageToByteArray yields null for a null bitmap, which stores foto as NULL.
    	initialValues.put("foto", imageToByteArray(b));
    	db.insert(DATABASE_TABLE_PLANOS, null, initialValues);
    }
    
    public void deleteSnag(long rowId) {
        db.delete(DATABASE_TABLE_SNAGS, "_id=" + rowId, null);
    }
    
    public void deletePlano(long rowId) {
        db.delete(DATABASE_TABLE_PLANOS, "_id=" + rowId, null);
    }
    
    /**
     * Removes every plan of a project in one statement; a project with no plans leaves the table
     * unchanged.
     */
    public void deletePlanosProyecto(long idProyecto) {
        db.delete(DATABASE_TABLE_PLANOS, "idproyecto=" + idProyecto, null);
    }
    
    public void deleteSnagIdTipo(long idTipo) {
        db.delete(DATABASE_TABLE_SNAGS, "idtipo=" + idTipo, null);
    }

	public void deleteSnagIdProyecto(int idproyecto) {
		db.delete(DATABASE_TABLE_SNAGS, "idproyecto=" + idproyecto, null);
		
	}

	/**
	 * Empties both tables but keeps them; because _id is AUTOINCREMENT, later inserts continue
	 * numbering after the highest id used before the reset.
	 */
	public void resetearBD() {
		db.delete(DATABASE_TABLE_SNAGS, null, null);
		db.delete(DATABASE_TABLE_PLANOS, null, null);
	}

	public ArrayList<Pregunta> getPreguntasByIdTipo(int idTipo, int idProyecto) {
		ArrayList<Pregunta> listaPreguntas = new ArrayList<Pregunta>();
		Cursor c = null;
		int numRows = 0;

        try {
        	// The ids are concatenated into the WHERE clause; as ints they add only digits. A row
        	// matches only when both its type and its project are equal to the arguments.
        	c =  db.query(DATABASE_TABLE_SNAGS, arrayNombresSnags, "idtipo="+idTipo+" AND idproyecto="+idProyecto, null, null, null, null);
        	numRows = c.getCount();
        	// With no matching rows numRows is 0, so the loop never reads the cursor and an empty
        	// list is returned.
        	c.moveToFirst();
        	
        	for (int i = 0; i < numRows; ++i) {
        		Pregunta p = new Pregunta();
	            p.setId(c.getInt(0));
	            p.setIdTipo(c.getInt(1));
	            p.setFoto(c.getString(2));
	            p.setPlano(c.getString(3));
	            p.setNombre(c.getString(4));
	            p.setNotas(c.getString(5));
	            p.setRespuesta(c.getInt(6));
	            p.setIdServidor(c.getInt(7));
	            p.setFija(c.getInt(8));
	            p.setAdjunto1(c.getString(9));
	            p.setAdjunto2(c.getString(10));
	            p.setAdjunto3(c.getString(11));
	            p.setX(c.getInt(12));
	            p.setY(c.getInt(13));
	            p.setAncho(c.getInt(14));
	            p.setAlto(c.getInt(15));
	            p.setIdplano(c.getInt(16));
	            p.setIdproyecto(c.getInt(17));
	            
	            listaPreguntas.add(p);
	            
	            c.moveToNext();
        	}
        	c.close();
        } catch (SQLException e) {
            // On SQLException the method still returns, holding only the items built before the
            // failure.
            Log.e("Exception on query", e.toString());
        }
		
		return listaPreguntas;
		
	}
	
	public ArrayList<Bitmap> getPlanosByProyecto(int idProyecto) {
		ArrayList<Bitmap> listaPlanos = new ArrayList<Bitmap>();
		Cursor c = null;
		int numRows = 0;

        try {
        	// SQLite compares column names without regard to case, so idProyecto matches the
        	// idproyecto column.
        	c =  db.query(DATABASE_TABLE_PLANOS, arrayNombresPlanos, "idProyecto="+idProyecto, null, null, null, null);
        	numRows = c.getCount();
        	c.moveToFirst();
        	
        	for (int i = 0; i < numRows; ++i) {
        		byte[] bytesFoto = c.getBlob(2);
	            
	            // A plan stored without a bitmap (foto NULL), like bytes decodeByteArray can't
	            // decode, adds null to the list.
	            Bitmap plano = bytesFoto == null ? null : BitmapFactory.decodeByteArray(bytesFoto, 0, bytesFoto.length);
	            listaPlanos.add(plano);
	            
	            c.moveToNext();
        	}
        	c.close();
        } catch (SQLException e) {
            Log.e("Exception on query", e.toString());
        }
		
		return listaPlanos;	
	}

	public ArrayList<Pregunta> getPreguntasByProyecto(int idProyecto) {
		ArrayList<Pregunta> listaPreguntas = new ArrayList<Pregunta>();
		Cursor c = null;
		int numRows = 0;

        try {
        	// Same column-to-setter mapping as getPreguntasByIdTipo, but over every type in the
        	// project.
        	c =  db.query(DATABASE_TABLE_SNAGS, arrayNombresSnags, "idproyecto="+idProyecto, null, null, null, null);
        	numRows = c.getCount();
        	c.moveToFirst();
        	
        	for (int i = 0; i < numRows; ++i) {
        		Pregunta p = new Pregunta();
	            p.setId(c.getInt(0));
	            p.setIdTipo(c.getInt(1));
	            p.setFoto(c.getString(2));
	            p.setPlano(c.getString(3));
	            p.setNombre(c.getString(4));
	            p.setNotas(c.getString(5));
	            p.setRespuesta(c.getInt(6));
	            p.setIdServidor(c.getInt(7));
	            p.setFija(c.getInt(8));
	            p.setAdjunto1(c.getString(9));
	            p.setAdjunto2(c.getString(10));
	            p.setAdjunto3(c.getString(11));
	            p.setX(c.getInt(12));
	            p.setY(c.getInt(13));
	            p.setAncho(c.getInt(14));
	            p.setAlto(c.getInt(15));
	            p.setIdplano(c.getInt(16));
	            p.setIdproyecto(c.getInt(17));
	            
	            listaPreguntas.add(p);
	            
	            c.moveToNext();
        	}
        	c.close();
        } catch (SQLException e) {
            Log.e("Exception on query", e.toString());
        }
		
		return listaPreguntas;
		
	}
	
	/**
	 * The row is chosen by p.getId(), the local _id, not by idpregunta. Every column is
	 * overwritten, and idtipo comes from the argument. If no row has that _id, nothing changes.
	 */
	public void modificarPreguntaByIdPregunta(Pregunta p, int idTipo){
		ContentValues initialValues = new ContentValues();
    	initialValues.put("idtipo", idTipo);
    	initialValues.put("foto", p.getFoto());
    	initialValues.put("plano", p.getPlano());
    	initialValues.put("nombre", p.getNombre());
    	initialValues.put("notas", p.getNotas());
    	initialValues.put("respuesta", p.getRespuesta());
    	initialValues.put("idpregunta", p.getIdServidor());
    	initialValues.put("fija", p.getFija());
    	initialValues.put("adjunto1", p.getAdjunto1());
    	initialValues.put("adjunto2", p.getAdjunto2());
    	initialValues.put("adjunto3", p.getAdjunto3());
    	initialValues.put("x", p.getX());
    	initialValues.put("y", p.getY());
    	initialValues.put("ancho", p.getAncho());
    	initialValues.put("alto", p.getAlto());
    	initialValues.put("idplano", p.getIdplano());
    	initialValues.put("idproyecto", p.getIdproyecto());
    	db.update(DATABASE_TABLE_SNAGS, initialValues, "_id=" + p.getId(), null);      
	}
	
	private byte[] imageToByteArray(Bitmap b) {
		if (b != null){
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	// JPEG at quality 80 is lossy, so a plan read back differs slightly from the one
	    	// stored and loses any transparency.
	    	b.compress(Bitmap.CompressFormat.JPEG, 80, stream);
	    	return stream.toByteArray();
		}
		return null;
	}
}
