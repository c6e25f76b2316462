/*
 * Maps an AbstractFinder subclass onto a SQLite table through reflection, one table per helper
 * built with the entity constructor. That constructor pairs the class's declared fields with
 * setter-like methods (excluding set_id), maps each paired field's Java type to a column type and
 * creates a table named after the class. Writes go through getContentValues, which reads the same
 * paired fields into string values. Reads go through find, which builds entities and fills their
 * fields from columns of the same names. The _id column is assigned by SQLite and copied back only
 * through set_id.
 */
package com.gallenia.libs.db.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gallenia.libs.log.Tracer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库帮助类
 */
class DBHelper extends SQLiteOpenHelper {

	/**
	 * Column name of the autoincrement primary key and the default key column for deleteData and
	 * updateData; the name derived from set_id is "_id", so this value is also what keeps _id out
	 * of the generated columns.
	 */
	private final String ID = "_id";
	/**字符串常量TAG**/
	public static final String TAG = "DBHelper";
	/**
	 * Passed to SQLiteOpenHelper for every table; raising it runs onUpgrade, which drops and
	 * recreates this table and loses its rows.
	 */
	public static final int DB_VERSION = 1;

	private Context mContext = null;
	private String mTableName = null;
	/**
	 * Set only by the entity constructor; onCreate executes it, so a helper built with the other
	 * constructor has no create statement.
	 */
	private String mSqlCreateString = null; // 创建表时的SQL语句

	/**
	 * Does not set mTableName or mSqlCreateString.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * 创建自定义数据库表，要求Finder的实现类必须有set方法
	 * @param context
	 * @param dbName
	 * @param entityClass
	 */
	public DBHelper(Context context, String dbName,
			Class<? extends AbstractFinder> entityClass) {
		super(context, dbName, null, DBHelper.DB_VERSION);

		mContext = context;
		mTableName = entityClass.getSimpleName();

		Field[] fields = entityClass.getDeclaredFields();

		List<String> fieldNameList = new ArrayList<String>();
		List<String> fieldTypeList = new ArrayList<String>();

		// 必须要有set方法才可以持久化
		Method[] methodArray = entityClass.getDeclaredMethods();
		List<Method> setMethodList = new ArrayList<Method>();

		// contains matches "set" anywhere in the name; methods whose derived name has no matching
		// field are dropped at the field loop below.
		for (Method m : methodArray) {
			if (m.getName().contains("set")) {
				setMethodList.add(m);
			}
		}

		List<String> setMethodNameList = new ArrayList<String>();

		for (Method m : setMethodList) {
			String methodName = m.getName();
			// Derives the property name from the setter: "setUserName" gives "U" lowered to "u"
			// plus "serName", so "userName"; "set_id" gives "_id".
			String firstStr = methodName.substring(3).substring(0, 1)
					.toLowerCase();
			String methodStr = firstStr + methodName.substring(4);

			if (!ID.equals(methodStr)) {
				setMethodNameList.add(methodStr);
			}
		}

		for (Field field : fields) {
			String fieldName = field.getName();

			// Only fields with a matching setter become columns; a field without one is never
			// stored or read back.
			if (setMethodNameList.contains(fieldName)) {
				fieldNameList.add(fieldName);
				String type = field.getGenericType().toString();
				// getGenericType().toString() yields "class java.lang.String" for String, hence
				// contains, and the bare keyword for primitives; boxed types such as Integer fall
				// through to TEXT.
				if (type.contains("String")) {
					fieldTypeList.add("TEXT");
				} else if (type.equals("int")) {
					fieldTypeList.add("INTEGER");
				} else if (type.equals("double")) {
					fieldTypeList.add("REAL");
				} else if (type.equals("float")) {
					fieldTypeList.add("REAL");
				} else if (type.equals("boolean")) {
					// Booleans get an INTEGER column because getContentValues writes them as "1"
					// or "0".
					fieldTypeList.add("INTEGER");
				} else if (type.equals("long")) {
					fieldTypeList.add("INTEGER");
				} else if (type.equals("short")) {
					fieldTypeList.add("INTEGER");
				} else {
					fieldTypeList.add("TEXT");
				}
			}
		}

		// For fields "name" (String) and "age" (int), this gives: create table if not exists User
		// (_id integer primary key autoincrement,name TEXT,age INTEGER); Each column is written as
		// name first, then type.
		mSqlCreateString = "create table if not exists " + mTableName + " (_id integer primary key autoincrement,"
				+ toSqlString(fieldTypeList, fieldNameList) + ");";
		// SQLiteOpenHelper calls onCreate only when the database file is first created, so a
		// second entity sharing the same file gets its table only from this call; "if not exists"
		// makes the repeat after onCreate harmless.
		getWritableDatabase().execSQL(mSqlCreateString);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(mSqlCreateString);
		} catch (Exception e) {
			// A failed create is only logged, so the helper is still constructed and later queries
			// on the missing table fail instead.
			Tracer.E(TAG, "打开或创建数据库失败");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Only this helper's table is dropped; other entity tables in the same file are left
			// as they are.
			db.execSQL("drop table if exists " + this.mTableName);
			this.onCreate(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized int deleteAllData() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row; the return value is the number removed.
		return db.delete(mTableName, null, null);
	}

	@Override
	public synchronized void close() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.close();
		} catch (Exception e) {
			String exceptionStack = new Throwable().getStackTrace()[0]
					.toString();
			Tracer.E(TAG, exceptionStack + " Exception ");
		}
	}

	public synchronized boolean isEmpty() {
		boolean isEmpty = false;
		Cursor cur = query();
		// moveToFirst returns false on a cursor with no rows, so an empty table gives true.
		isEmpty = !cur.moveToFirst();
		cur.close();
		return isEmpty;
	}
	
	/**
	 * 获取数据条数
	 * @return
	 */
	public int count() {
		return this.count("");
	}
	
	/**
	 * 获取数据条数
	 * @return
	 */
	public int count(String where) {
		int result = 0;
		// where is appended directly after the table name, so a non-empty value must begin with a
		// space: " where age > 3" gives "SELECT  * FROM User where age > 3". The count comes from
		// the full result cursor.
		String dataSql = "SELECT  * FROM " + this.mTableName + where;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(dataSql, null);
		result = cursor.getCount();
		cursor.close();

		return result;
	}
	
	private Cursor query() {
		SQLiteDatabase db = getWritableDatabase();
		return db.query(this.mTableName, null, null, null, null, null, null);
	}

	private boolean insert(ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long result = db.insert(this.mTableName, null, cv);
		// Closes the shared connection; the next getWritableDatabase call opens a fresh one.
		db.close();
		boolean resultFlag = false;
		if (result == -1) {
			Tracer.E(TAG, "Error from insertData:" + result);
		} else {
			resultFlag = true;
			Tracer.E(TAG, "insertData successful! ");
		}
		return resultFlag;
	}

	/**
	 * 传入Finder的对象，保存到数据库
	 * 
	 * @param finder
	 * @return
	 */
	public synchronized boolean insertData(AbstractFinder finder) {

		boolean isOkFlag = false;
		ContentValues cv = null;
		try {
			cv = this.getContentValues(finder);
			// Any exception from reading the fields or from insert leaves the result false.
			isOkFlag = this.insert(cv);

		} catch (Exception e) {
			Tracer.E(TAG, "Error from insertData:" + e.toString());
		}

		return isOkFlag;
	}

	/**
	 * 删除指定的一行
	 * 
	 * @param idIndex
	 */
	public synchronized int deleteData(int idIndex) {
		String whereClause = ID;
		String id = String.valueOf(idIndex);
		return this.deleteDataWhere(whereClause, id);
	}

	/**
	 * 根据字段删除
	 * 
	 * @param whereClause
	 *            where条件字段
	 * @param id
	 *            对应的值
	 */
	public synchronized int deleteDataWhere(String whereClause, String id) {
		int num = -1;
		SQLiteDatabase db = getWritableDatabase();
		// whereClause is a column name; the value is bound as a string argument, so deleteData(5)
		// runs "_id=? " with "5" and returns the number of rows deleted.
		num = db.delete(this.mTableName, whereClause + "=? ", new String[] { id });
		return num;
	}

	/**
	 * 更新指定的一行数据
	 * 
	 * @param finder
	 * 
	 */
	public boolean updateData(AbstractFinder finder) {
		String whereClause = ID;
		String id = String.valueOf(finder.get_id());
		return this.updateDataWhere(finder, whereClause, id);
	}

	/**
	 * 更新数据根据字段
	 * 
	 * @param finder
	 *            数据实体类
	 * @param whereClause
	 *            where 条件字段名
	 * @param id
	 *            对应的值
	 * @return 更新成功与否
	 */
	public boolean updateDataWhere(AbstractFinder finder, String whereClause, String id) {

		boolean isOkFlag = true;

		ContentValues cv = this.getContentValues(finder);

		// Acts as an upsert: a matching row is updated, otherwise the values are inserted. cv
		// never holds _id, so an inserted row gets a new autoincrement id, not the key passed in.
		if (this.existData(whereClause, id)) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				int tempid = db.update(this.mTableName, cv, whereClause + "=?", new String[] { id });
				// update returns the number of changed rows; zero counts as failure.
				if (tempid == 0) {
					isOkFlag = false;
				}
			} catch (Exception e) {
				isOkFlag = false;
				String exceptionStack = new Throwable().getStackTrace()[0].toString();
				Tracer.E(TAG, exceptionStack + " Exception ");
			}
		} else {
			isOkFlag = this.insert(cv);
		}

		return isOkFlag;
	}

	/**
	 * 获取创建或更新数据时需要的数据封装到ContentValues中
	 * 
	 * @param finder
	 * @return
	 */
	private ContentValues getContentValues(AbstractFinder finder) {
		Class<?> entityClass = finder.getClass();

		ContentValues cv = new ContentValues();

		Field[] fields = entityClass.getDeclaredFields();
		List<String> fieldNameList = new ArrayList<String>();
		// The list is built in the same order as fields, so an indexOf position below is also the
		// index into the fields array.
		for (Field field : fields) {
			String fieldName = field.getName();
			fieldNameList.add(fieldName);
		}

		Method[] methodArray = entityClass.getDeclaredMethods();
		List<Method> setMethodList = new ArrayList<Method>();

		// 抽取set方法列表
		for (Method method : methodArray) {
			if (method.getName().contains("set")) {
				setMethodList.add(method);
			}
		}

		for (Method m : setMethodList) {
			String methodName = m.getName();
			String firstStr = methodName.substring(3).substring(0, 1).toLowerCase();
			String methodStr = firstStr + methodName.substring(4);

			// Skips set_id and any setter-like method without a matching declared field, so the
			// values line up with the columns made in the constructor.
			if (!ID.equals(methodStr) && fieldNameList.contains(methodStr)) {
				int fieldIndex = 0;
				if (fieldNameList.contains(methodStr)) {
					fieldIndex = fieldNameList.indexOf(methodStr);
				}

				// 访问对应字段
				Field f;
				try {
					fields[fieldIndex].setAccessible(true);
					f = fields[fieldIndex];
					Object obj = f.get(finder);

					if (obj instanceof Boolean) {
						// Stored as "1" or "0" so that find, which tests getInt against 1, reads
						// true back as true.
						cv.put(methodStr, (Boolean) obj ? "1" : "0");
					} else {
						// Every value is put as a string. SQLite column affinity converts it to
						// the declared INTEGER or REAL type, and a null field is stored as
						// NULL.
						cv.put(methodStr, obj == null ? null : String.valueOf(obj));
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			}
		}

		return cv;

	}

	/**
	 * 查询数据库中是否有该数据
	 * 
	 * @param whereClause
	 *            条件字段名
	 * @param id
	 *            给定的值
	 * @return
	 */
	public synchronized boolean existData(String whereClause, String id) {
		boolean isExistData = false;
		SQLiteDatabase db = getWritableDatabase();
		// Same column-name rule as deleteDataWhere; the value is bound as a string argument.
		String selection = whereClause + "=?";
		String[] selectionArgs = new String[] { id };
		Cursor cur = db.query(mTableName, null, selection, selectionArgs, null, null, null);
		isExistData = cur.moveToFirst();
		cur.close();
		return isExistData;
	}

	/**
	 * 将字段名，类型以及实例变量转换成语句
	 * 
	 * @param fieldTypeList
	 * @param fieldNameList
	 */
	private String toSqlString(List<String> fieldTypeList, List<String> fieldNameList) {

		StringBuffer strBuffer = new StringBuffer();
		int loopCount = fieldTypeList.size();

		// A comma follows every pair except the last, so the column list ends cleanly before the
		// closing parenthesis.
		for (int i = 0; i < loopCount; i++) {
			String fieldName = fieldNameList.get(i);
			String fieldType = fieldTypeList.get(i);
			// 如果是最后一项
			if (i == loopCount - 1) {
				strBuffer.append(fieldName + " " + fieldType);
			} else {
				strBuffer.append(fieldName + " " + fieldType + ",");
			}

		}

		return strBuffer.toString();

	}

	/**
	 * 查询所有数据
	 * 
	 * @param entityClazz
	 * @return 实体类的list
	 */
	public List<AbstractFinder> find(Class<? extends AbstractFinder> entityClazz) {
		return find(entityClazz, "");
	}
	
	/**
	 * 按条件查询数据
	 * 
	 * @param entityClazz
	 * @param where
	 * @return 实体类的list
	 */
	public List<AbstractFinder> find(Class<? extends AbstractFinder> entityClazz, String where) {
		AbstractFinder finder = null;
		// Same leading-space rule for where as in count(String).
		String executeSql = "SELECT  * FROM " + this.mTableName + where;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(executeSql, null);
		List<AbstractFinder> dataList = new ArrayList<AbstractFinder>();
		
		// 用于构建实例
		Constructor<?> constructor = this.findBestSuitConstructor(entityClazz);

		Field[] fields = entityClazz.getDeclaredFields();

		List<String> fieldNameList = new ArrayList<String>();

		for (Field field : fields) {
			String fieldName = field.getName();
			fieldNameList.add(fieldName);
		}

		Method[] methodArray = entityClazz.getDeclaredMethods();
		List<Method> setMethodList = new ArrayList<Method>();

		// 抽取set方法列表
		for (Method method : methodArray) {
			if (method.getName().contains("set")) {
				setMethodList.add(method);
			}
		}

		
		while (cursor.moveToNext()) {
			
			try {
				finder = (AbstractFinder) constructor.newInstance();
			} catch (InstantiationException e1) {
				finder = null;
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				finder = null;
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				finder = null;
				e1.printStackTrace();
			}
			
			// _id is read by column name and set through set_id, separately from the field loop.
			int tempId = cursor.getInt(cursor.getColumnIndex(ID));
			finder.set_id(tempId);
			
			for (Method m : setMethodList) {
				String methodName = m.getName();
				String firstStr = methodName.substring(3).substring(0, 1).toLowerCase();
				// 例如 methodName 为 setArticleId 时, methodStr 为 articleId
				String methodStr = firstStr + methodName.substring(4);

				// 只处理有对应字段的set方法
				if (fieldNameList.contains(methodStr)) {
					// 查询对应的字段索引号
					int fieldIndex = fieldNameList.indexOf(methodStr);

					// Compared the same way as in the constructor, so each column is read with the
					// getter matching the type it was created with.
					String entityType = fields[fieldIndex].getGenericType().toString();

					Object value = new Object();

					if (entityType.contains("String")) {
						value = cursor.getString(cursor.getColumnIndex(methodStr));
					} else if (entityType.equals("int")) {
						value = cursor.getInt(cursor.getColumnIndex(methodStr));
					} else if (entityType.equals("double")) {
						value = cursor.getDouble(cursor.getColumnIndex(methodStr));
					} else if (entityType.equals("float")) {
						value = cursor.getFloat(cursor.getColumnIndex(methodStr));
					} else if (entityType.equals("boolean")) {
						// Only a stored 1 reads back as true; any other integer gives false.
						int tempValue = cursor.getInt(cursor.getColumnIndex(methodStr));
						if (tempValue == 1) {
							value = true;
						} else {
							value = false;
						}
					} else if (entityType.equals("long")) {
						value = cursor.getLong(cursor.getColumnIndex(methodStr));
					} else if (entityType.equals("short")) {
						value = cursor.getShort(cursor.getColumnIndex(methodStr));
					}

					try {
						fields[fieldIndex].setAccessible(true);
						fields[fieldIndex].set(finder, value);
					} catch (IllegalAccessException e) {
						Log.e("data", e.toString());
					} catch (IllegalArgumentException e) {
						Log.e("data", e.toString());
					}
				}
			}
			// One entity per row, in the order the cursor returns them.
			dataList.add(finder);
		}
		cursor.close();
		
		return dataList;
	}

	/**
	 * 在反射构建实例的时候，用于寻找最合适的构造函数。给定一个类的类对象, 查找参数最少的构造函数.
	 * 
	 * @param claszz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected Constructor<?> findBestSuitConstructor(Class<?> claszz) {
		int paramLength = 0;
		Constructor<?> result = null;
		// getDeclaredConstructors also returns the non-public ones, which setAccessible below opens,
		// so an entity whose no-argument constructor is not public is built as well.
		Constructor<?>[] constructorArray = claszz.getDeclaredConstructors();
		// With constructors of 2, 0 and 1 parameters, the first is taken, then replaced by the 0
		// one, which the 1 one cannot beat, so the 0-parameter constructor is returned.
		for (Constructor<?> constructor : constructorArray) {
			if (result == null) {
				result = constructor;
				paramLength = constructor.getParameterTypes().length;
				continue;
			}
			// Using >= means that among constructors with equal parameter counts, the one earliest
			// in the array is kept.
			if (constructor.getParameterTypes().length >= paramLength) {
				continue;
			}
			result = constructor;
			paramLength = constructor.getParameterTypes().length;
		}
		result.setAccessible(true);
		return result;
	}

}
