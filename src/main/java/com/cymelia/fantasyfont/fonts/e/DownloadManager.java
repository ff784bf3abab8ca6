/*
 * Keeps a process-wide record of font downloads, storing each FontInfo row through an xUtils
 * database and running transfers through xUtils HTTP on one shared priority executor. getInstance
 * checks the storage-write permission first, and the constructor opens the database only when that
 * permission is held; db may therefore stay null, and the other database methods check for that.
 * startDownload reuses or creates a FontInfo, starts a DownloadTask and records it in
 * runningTasks, keyed by the FontInfo, and in the ordered tasks list. stopDownload and
 * deleteDownload act on those same entries.
 */
package com.cymelia.fantasyfont.fonts.e;

import android.Manifest;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.cymelia.fantasyfont.fonts.f.PermissionManager;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class DownloadManager {

	// 获取单例
	private static volatile DownloadManager instance;
	/**
	 * Written on every getInstance call and read by the constructor to decide whether the database
	 * is opened.
	 */
	private static boolean storageGranted = false;

	/**
	 * Passed to each request in startDownload, so every download shares this one pool.
	 */
	private final Executor executor = new PriorityExecutor(30, true); // 自定义线程池
	private final List<FontInfo> tasks = new ArrayList<>(); // 所有的下载信息
	/**
	 * Lookups depend on FontInfo equality; startDownload adds entries here, and getTask and
	 * stopDownload read them.
	 */
	private final ConcurrentHashMap<FontInfo, DownloadTask> runningTasks = new ConcurrentHashMap<>(5); // 正在下载的任务

	/**
	 * Null until storage permission is held at construction or startDownload opens it.
	 */
	private DbManager db;
	private DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
			.setDbName("magicfons")
			.setDbVersion(3)
			.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
				@Override
				public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
					List<FontInfo> tmpList = null;
					try {
						tmpList = db.selector(FontInfo.class).findAll();
						if (tmpList == null) {
							return;
						} else if (tmpList.size() == 0) {
							return;
						}
						db.delete(FontInfo.class);
						db.dropTable(FontInfo.class);
						db.save(tmpList);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			});

	static {
		// Registered once at class load, before any database access, so DownloadState columns go
		// through DownloadStateConverter.
		ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
	}

	private DownloadManager() {
		if (storageGranted) {
			try {
				db = x.getDb(daoConfig);
				List<FontInfo> result = db.selector(FontInfo.class).findAll();
				if (result != null) {
					// 只恢复第一条下载记录
					Iterator<FontInfo> iterator = result.iterator();
					if (iterator.hasNext()) {
						FontInfo info = iterator.next();
						// Records not yet FINISHED, judged by state value, come back as WAITING.
						if (info.getState().getValue() < DownloadState.FINISHED.getValue()) {
							info.setState(DownloadState.WAITING);
						}
						tasks.add(info);
					}
				}
			} catch (DbException e) {
				LogUtil.e(e.getMessage(), e);
			}
		}
	}

	public static DownloadManager getInstance() {
		// Refreshed before the check on every call, so a permission granted later is seen here.
		storageGranted = PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A new manager is built when none exists, or when the database file is missing and
		// storage is now granted. For example, a first call without permission yields a manager
		// whose db is null; once permission is granted, the next call replaces it so the
		// constructor can open the database.
		if (instance == null || (!x.app().getDatabasePath("magicfons").exists() && storageGranted)) {
			synchronized (DownloadManager.class) {
				if (instance == null || (!x.app().getDatabasePath("magicfons").exists() && storageGranted)) {
					Log.i("DownloadManager", "new DownloadManager()");
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

	public void updateInfo(FontInfo info) throws DbException {
		if (db != null) {
			db.update(info);
		}
	}

	/**
	 * Returns a blank FontInfo when db is null or the query throws, and otherwise whatever
	 * findFirst yields for that path.
	 */
	public FontInfo findInfoByPath(String fontPath) {
		FontInfo info = new FontInfo();
		try {
			if (db != null) {
				info = db.selector(FontInfo.class)
						.where("font_path", "=", fontPath)
						.findFirst();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * An existing row is matched on name plus absolute save path. A FINISHED row with a null path
	 * or an existing file ends the call; any other row is reset to WAITING. If a task is already
	 * running for it, the callback is handed to that task, and the call ends if switchViewHolder
	 * accepts it; otherwise the old task is cancelled and a new one starts.
	 */
	public synchronized void startDownload(
			String url, String name, String fileName, String id, String save,
			boolean autoResume, boolean autoRename, DownloadViewCallback callback) throws DbException {

    	if (db == null) {
			db = x.getDb(daoConfig);
		}
		// Made absolute because the lookup matches font_path exactly; a relative and an absolute
		// spelling of one file would otherwise miss each other.
		save = new File(save).getAbsolutePath();
		Log.i("DownloadManager", "startDownload -> db = " + db);
		FontInfo info = db.selector(FontInfo.class)
				.where("font_name", "=", name)
				.and("font_path", "=", save)
				.findFirst();

		if (info != null) {
			if (info.getState() == DownloadState.FINISHED) {
				if (info.getFontPath() == null) {
					return;
				}
				File fontFile = new File(info.getFontPath());
				if (fontFile.exists()) {
					return;
				} else {
					info.setState(DownloadState.WAITING);
				}
			} else {
				info.setState(DownloadState.WAITING);
			}
			DownloadTask task = runningTasks.get(info);
			if (task != null) {
				if (callback == null) {
					callback = new DownloadCallback(null, info);
				}
				if (task.switchViewHolder(callback)) {
					return;
				} else {
					task.cancel();
				}
			}
		} else {
			info = new FontInfo();
			info.setFontId(id);
			info.setFontUrl(url);
			info.setFontName(name);
			info.setFileName(fileName);
			info.setFontPath(save);
			info.setAutoRename(autoRename);
			info.setAutoResume(autoResume);

			// Saves the new row and binds its generated id onto info.
			db.saveBindingId(info);
		}

		if (callback == null) {
			callback = new DownloadCallback(null, info);
		} else {
			callback.setInfo(info);
		}
		final DownloadTask task = new DownloadTask(callback);
		task.setDownloadManager(this);
		task.switchViewHolder(callback);

		RequestParams params = new RequestParams(url);
		params.setAutoResume(info.isAutoResume());
		params.setAutoRename(info.isAutoRename());
		params.setSaveFilePath(info.getFontPath());
		// 添加到线程池
		params.setExecutor(executor);
		// 允许立即取消
		params.setCancelFast(true);

		// The HTTP Cancelable is kept on the task so that cancelling the task reaches the request.
		task.setCancelable(x.http().get(params, task));
		runningTasks.put(info, task);
		// An already listed record keeps its position, with this instance swapped in; a new record
		// goes to the end.
		if (tasks.contains(info)) {
			int index = tasks.indexOf(info);
			tasks.remove(info);
			tasks.add(index, info);
		} else {
			tasks.add(info);
		}
	}

	public DownloadTask getTask(FontInfo info) {
		return runningTasks.get(info);
	}

	/**
	 * With a running task, the task is cancelled; without one, the record is marked STOPPED and
	 * saved directly.
	 */
	public void stopDownload(FontInfo info) {
		Callback.Cancelable cancelable = runningTasks.get(info);
		if (cancelable != null) {
			cancelable.cancel();
		} else {
			Log.d("DownloadManager", "stopDownload -> cancelable = null");
			info.setState(DownloadState.STOPPED);
			try {
				if (db != null) {
					db.update(info);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the row first, then stops any running task and drops the record from tasks.
	 */
	public void deleteDownload(FontInfo info) {
		try {
			if (db != null) {
				db.delete(info);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		stopDownload(info);
		tasks.remove(info);
	}
}
