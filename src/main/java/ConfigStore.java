/*
 * Stores persistable objects by name in one record store, named after the module registered last.
 * Each record holds the name, the class name and the object's own data, so load can rebuild the
 * object by reflection and then call its read method. Lookup scans every record and compares the
 * first UTF string, so the first match in enumeration order wins. Each public call opens the store
 * and closes it again before returning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * <p>标题: ConfigStore</p>
 * <p>描述: 按名字保存 StreamPersistable 对象，每个注册的模块一个记录库。
 * 每条记录依次为名字、类名和对象自己写出的数据。</p>
 */
public final class ConfigStore {
	/** 当前注册的模块 */
	private static ConfigStore current = null;

	/** 记录库名 */
	private final String storeName;

	private ConfigStore(String storeName) {
		this.storeName = storeName;
	}

	/** 注册模块，之后 get 返回该模块的记录库 */
	public static void register(String moduleName) {
		current = new ConfigStore(moduleName);
	}

	/** 取得已注册模块的记录库，未注册时为 null */
	public static ConfigStore get() throws IOException {
		if (current != null) {
			// Opening with create set to true makes sure the store exists before it is handed out;
			// a failed open surfaces here as IOException.
			close(current.open());
		}
		return current;
	}

	/** 记录编号，没有该名字时为 -1 */
	public int find(String name) {
		try {
			RecordStore rs = open();
			try {
				return find(rs, name);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure, including a failed open, reads as "not found".
			return -1;
		}
	}

	/** 读回保存的对象 */
	public Object load(String name) throws IOException {
		RecordStore rs = open();
		try {
			int id = find(rs, name);
			if (id == -1) {
				throw new IOException("no record " + name);
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			// Skips the stored name; the class name that follows must name a class with a public
			// no-argument constructor, as PetSettings has.
			in.readUTF();
			StreamPersistable object = (StreamPersistable) Class.forName(in.readUTF()).newInstance();
			object.read(in);
			return object;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Reflection and record errors are rethrown as IOException that carries the original
			// message text.
			throw new IOException(e.toString());
		} finally {
			close(rs);
		}
	}

	/** 删除记录 */
	public void remove(String name) {
		try {
			RecordStore rs = open();
			try {
				int id = find(rs, name);
				if (id != -1) {
					rs.deleteRecord(id);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 新增一条记录 */
	public void save(StreamPersistable object, String name) throws IOException {
		save(object, name, null);
	}

	/** 覆盖名为 oldName 的记录，没有时新增 */
	public void save(StreamPersistable object, String name, String oldName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeUTF(object.getClass().getName());
		object.write(out);
		out.flush();
		byte[] data = bytes.toByteArray();
		RecordStore rs = open();
		try {
			// With no oldName, or an oldName that is not found, the data is added as a new record,
			// so saving the same name twice this way keeps both copies.
			int id = oldName == null ? -1 : find(rs, oldName);
			if (id == -1) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(id, data, 0, data.length);
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			close(rs);
		}
	}

	private RecordStore open() throws IOException {
		try {
			return RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	private static void close(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static int find(RecordStore rs, String name) throws Exception {
		// No filter and no comparator, so records come in enumeration order and the first one with
		// a matching name wins.
		RecordEnumeration records = rs.enumerateRecords(null, null, false);
		try {
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
				if (name.equals(in.readUTF())) {
					return id;
				}
			}
		} finally {
			records.destroy();
		}
		return -1;
	}
}
