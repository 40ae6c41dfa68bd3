/*
 * Runs background sync jobs between the local scan database and the cloud file store, chosen by
 * the intent's "type" extra. Jobs go onto one single-thread executor created in onCreate, so they
 * run one at a time in arrival order; only type 5 runs on a thread of its own. Type 1 uploads
 * listed rows that still have no server id, type 3 sends pending local operations and then lists a
 * directory, type 2 merges a server directory listing into the local rows, and type 4 deletes
 * removed rows on the server and then locally. The merge inserts new server rows, takes newer
 * server copies, pushes local edits or saves a conflict copy, and announces any change with an
 * ACTION_CONBINE_OVER broadcast.
 */
package com.obvetro.scanner.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.MediaLoader;
import com.obvetro.scanner.util.MediaLoader.DownloadCallback;
import com.obvetro.scanner.util.TextUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HandleService extends Service {
	/**
	 * Action of the broadcast sent after a directory merge changed local rows; the intent carries
	 * the merged "parentId" so receivers can tell which directory changed.
	 */
	public static final String ACTION_CONBINE_OVER = HandleService.class
			.getName() + ".ACTION_CONBINE_OVER";
	/**
	 * One worker thread, so queued jobs never overlap and run in the order onStartCommand queued
	 * them; set to null in onDestroy.
	 */
	private ExecutorService executor;

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started with intents, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance rather than per command, so every job shares the same
		// queue.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			// Read on each command, so turning auto sync off stops new jobs but not jobs already
			// queued.
			boolean auto = AppPrefs.getInstance().getBoolean(
					"KEY_BOL_AUTO_SYN");
			// -1 when the extra is absent, which matches no case and reaches default.
			final int type = intent.getIntExtra("type", -1);
			// deleting local files runs even when auto sync is off
			if (auto || type == 4) {
				switch (type) {
				case 1:// 上传未上传的文件
					executor.execute(new Runnable() {
						@Override
						public void run() {
							ScanDatabase db = new ScanDatabase(
									MyApplication.getInstance());
							db.open();
							// The database is opened only for the read and closed before any
							// network call, so no connection is held while uploading.
							List<ScanProcess> list = db.getNoUploadList();
							db.close();
							AppLogger
									.logMessage(
											AppLogger.debugTag,
											"TYPE_QUERY_NO_UPLOAD"
													+ ((list != null) ? (""
															+ list.size())
															: "null"));
							if (null != list && list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
									ScanProcess scanProcess = list.get(i);
									scanProcess.operationType = 0;
									try {
										// Re-reads the row by id because the list may be stale: an
										// earlier queued job can have uploaded it after
										// getNoUploadList ran.
										ScanDatabase scanDatabase = new ScanDatabase(
												MyApplication.getInstance());
										scanDatabase.open();
										ScanProcess local = scanDatabase
												.getById(scanProcess.id);
										scanDatabase.close();
										// Already uploaded since the list was read: go on with
										// the next row.
										if (local.serverId != -1) {
											continue;
										}
										AppLogger.logMessage(
												AppLogger.debugTag,
												"before createFile");
										CloudApi.getInstance().syncFileToServer(
												scanProcess);
									} catch (AppException e) {
										// A failed upload is only logged, and the loop goes on
										// with the next row.
										e.printStackTrace();
										AppLogger.logException(
												AppLogger.debugTag,
												"createFile error", e);
									}
								}
							}
						}
					});
					break;
				case 3:// 处理待上传的操作，之后继续打开目录
					executor.execute(new Runnable() {
						@Override
						public void run() {
							ScanDatabase db = new ScanDatabase(
									MyApplication.getInstance());
							db.open();
							List<ScanProcess> list = db.getOperationList();
							db.close();
							AppLogger.logMessage(
									AppLogger.debugTag,
									"TYPE_OPERATION"
											+ ((null != list) ? (""
													+ list.size()) : "null"));
							if (null != list && list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
									ScanProcess scanProcess = list.get(i);
									scanProcess.operationType = 3;
									try {
										// Runs first, so updateFileRemote below sends the fileUrl
										// and fileSize the row holds after the upload.
										CloudApi.getInstance().uploadScanFile(
												scanProcess);
										CloudApi.getInstance()
												.updateFileRemote(
														scanProcess.id,
														scanProcess.serverId,
														null,
														null,
														scanProcess.fileUrl,
														scanProcess.fileSize);
									} catch (AppException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
				// Case 3 has no break, so control falls through here and queues a directory
				// listing right behind the operations job on the same thread.
				case 2:// 执行打开子目录
					// Read on the command thread and captured as final for the task; 0 when
					// absent.
					final int parentId = intent.getIntExtra("parentId", 0);
					executor.execute(new Runnable() {

						@Override
						public void run() {
							try {
								// Any AppException from here on leaves through the outer catch, so
								// local rows not yet visited stay unmerged and no broadcast is
								// sent.
								List<ScanProcess> serverDatas = CloudApi
										.getInstance().listFiles(
												String.valueOf(parentId));
								ScanDatabase db = new ScanDatabase(
										MyApplication.getInstance());
								db.open();
								List<ScanProcess> localDatas = db
										.getByParentId(parentId);
								List<ScanProcess> localDelDatas = db
										.getDeletedList();
								db.close();
								AppLogger
										.logMessage(
												AppLogger.debugTag,
												"TYPE_OPEN_DIR, serverDatas:"
														+ serverDatas.size()
														+ ",localDatas:"
														+ ((null == localDatas) ? "null"
																: localDatas
																		.size())
														+ ",localDelDatas:"
														+ ((null == localDelDatas) ? "null"
																: localDelDatas
																		.size()));
								boolean isInsert = false;
								// Fast path when the server has entries but no local row has this
								// parent and no row is marked deleted: for example 3 server
								// entries, 0 local and 0 deleted go straight to insertServers
								// without per-row checks.
								if (serverDatas.size() > 0
										&& (null == localDatas || localDatas
												.size() <= 0)
										&& (null == localDelDatas || localDelDatas
												.size() <= 0)) {
									isInsert = insertServers(serverDatas);
								} else {
									// Server entries keyed by serverId so each local row finds its
									// counterpart in one lookup; with duplicate serverIds the last
									// entry wins.
									HashMap<Long, ScanProcess> map = new HashMap<Long, ScanProcess>();
									if (serverDatas.size() > 0) {
										for (int i = 0; i < serverDatas.size(); i++) {
											ScanProcess scanProcess = serverDatas
													.get(i);
											map.put(scanProcess.serverId,
													scanProcess);
											boolean temp = insertIfAbsent(scanProcess);
											// isInsert becomes true once any server row was new
											// locally and never goes back to false.
											if (!isInsert && temp) {
												isInsert = true;
											}
										}
									}
									if (null != localDatas) {
										for (int i = 0; i < localDatas.size(); i++) {
											ScanProcess localData = localDatas
													.get(i);
											ScanProcess orignalData = map
													.get(localData.serverId);
											// A local row that has a server id and local edits
											// (pushed 0) but is missing from this listing gets its
											// local parentId sent to the server.
											if (null == orignalData
													&& localData.serverId != -1
													&& localData.pushed == 0) {
												CloudApi.getInstance()
														.updateFileRemote(
																localData.id,
																localData.serverId,
																localData.parentId,
																null,
																null, -1);
												isInsert = true;
												continue;
											}
											// Other rows without a counterpart here, such as
											// local-only rows with serverId -1, are left alone.
											if (null == orignalData) {
												continue;
											}
											// Rows written by insertIfAbsent carry pushed 1; they
											// are replaced only by a newer server version, for
											// example server time 2000 against local 1500.
											if (localData.pushed == 1) {
												if (orignalData.serverLastUpdateTime > localData.serverLastUpdateTime) {
													updateFromServer(
															orignalData,
															localData);
													isInsert = true;
												}
												continue;
											}
											AppLogger.logMessage(
													AppLogger.debugTag,
													orignalData.toString());
											AppLogger.logMessage(
													AppLogger.debugTag,
													localData.toString());
											// An equal serverLastUpdateTime means only local edits
											// can differ: with both at 1000 and local updateTime
											// 1500, 1000 >= 1500 is false and pushLocalChanges
											// runs; with updateTime 900 the row is skipped.
											if (orignalData.serverLastUpdateTime == localData.serverLastUpdateTime) {// 本机更新
												if (orignalData.serverLastUpdateTime >= localData.updateTime) {
													continue;
												}
												// 单向同步
												pushLocalChanges(orignalData,
														localData);
											} else {// 服务器更新
												// The server copy changed since the last sync while
												// this record also has local edits, so the local
												// record takes the server's version and the local
												// edits are kept as a separate conflict copy.
												// updateFromServer leaves localData's fields as they
												// are, so it still holds the local name used below. The
												// download overwrites handlePath, so the local handled
												// image is copied first and the copy keeps it.
												String handleCopy = null;
												if (!TextUtils.isEmpty(localData.handlePath)) {
													handleCopy = new File(
															FileUtil.getDir(".origin"),
															System.currentTimeMillis()
																	+ "_handle.jpg")
															.getAbsolutePath();
													FileUtil.copyFile(
															localData.handlePath,
															handleCopy);
												}
												updateFromServer(orignalData,
														localData);
												if (null != handleCopy) {
													localData.handlePath = handleCopy;
												}
												// 本机修改另存为冲突副本
												localData.name = ""
														+ (DeviceUtils
																.isChinese() ? "\u51b2\u7a81-"
																: "Conflict-")
														+ localData.name;
												// The copy is a new row (id -1: saveProcess inserts it
												// with serverId -1), so syncFileToServer uploads it as a
												// new server file instead of overwriting the original.
												localData.serverId = -1;
												localData.id = -1;
												// The origin image is copied to a new timestamped
												// file so the conflict row and the original row
												// don't share one file.
												String path = new File(
														FileUtil.getDir(".origin"),
														System.currentTimeMillis()
																+ ".jpg")
														.getAbsolutePath();
												FileUtil.copyFile(
														localData.originPath,
														path);
												localData.originPath = path;
												// Saved before the upload, so the conflict copy
												// stays in the database even if syncFileToServer
												// throws.
												ScanDatabase temp = new ScanDatabase(
														MyApplication
																.getInstance());
												temp.open();
												temp.saveProcess(localData);
												temp.close();
												CloudApi.getInstance()
														.syncFileToServer(
																localData);
											}
											// Reached after a push or a conflict copy; both count
											// as a change for the broadcast.
											isInsert = true;
										}
									}
								}
								// Broadcast only when something changed, so listeners aren't told
								// about a merge that changed nothing.
								if (isInsert) {
									AppLogger.logMessage(AppLogger.debugTag,
											"sendBroadcast");
									Intent brocastIntent = new Intent(
											HandleService.ACTION_CONBINE_OVER);
									brocastIntent.putExtra("parentId", parentId);
									HandleService.this
											.sendBroadcast(brocastIntent);
								}
								AppLogger.logMessage(AppLogger.debugTag, "over");
							} catch (AppException e1) {
								e1.printStackTrace();
							}
						}
					});
					break;
				case 4:// 删除本地文件
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								ScanDatabase db = new ScanDatabase(
										HandleService.this);
								db.open();
								List<ScanProcess> delDatas = db
										.getDeletedList();
								db.close();
								if (null != delDatas && delDatas.size() > 0) {
									CloudApi api = CloudApi.getInstance();
									try {
										// Comma-joined server ids of the deleted rows, skipping
										// rows never uploaded: serverIds 7, -1 and 9 give "7,9".
										String serverId = "";
										for (int i = 0; i < delDatas.size(); i++) {
											ScanProcess scanProcess = delDatas
													.get(i);
											if (scanProcess.serverId != -1) {
												serverId += (TextUtils
														.isEmpty(serverId) ? ""
														: ",")
														+ scanProcess.serverId;
											}
										}
										// If no deleted row was ever uploaded, no request is made
										// and the rows are only removed locally.
										if (!TextUtils.isEmpty(serverId)) {
											String URL = String
													.format("https://files.example/api/file-stores/deleteFile/%s",
															serverId, "utf-8");
											String response = api.httpRequest(
													URL,
													null,
													"utf-8", "PUT");
											AppLogger.logMessage(
													AppLogger.infoTag, URL
															+ ","
															+ response);
											CloudApi.parseResponse(response);
										}
										// Reached only when the request and parseResponse did not
										// throw, so a failed server delete leaves the rows for a
										// later run.
										ScanDatabase scanDatabase = new ScanDatabase(
												MyApplication
														.getInstance());
										scanDatabase.open();
										scanDatabase.deleteList(delDatas);
										scanDatabase.close();
									} catch (Exception e) {
										e.printStackTrace();
										// Rethrows AppException unchanged and wraps anything else,
										// so the outer catch handles one type and only logs it.
										if (e instanceof AppException) {
											throw (AppException) e;
										}
										throw new AppException(
												CloudApi
														.errorMessage(e, null));
									}
								}
							} catch (AppException e) {
								e.printStackTrace();
							}
						}
					});
					break;
				case 5:// 修改服务器文件
					// -1 when absent, in which case nothing is started.
					final int id = intent.getIntExtra("id", -1);
					if (id != -1) {
						// Runs on a thread of its own, not the executor, so it can run at the same
						// time as a queued job.
						new Thread() {
							public void run() {
								try {
									ScanDatabase db = new ScanDatabase(
											HandleService.this);
									db.open();
									ScanProcess process = db.getById(id);
									db.close();
									if (null != process) {
										// Sends the row's parent and name; the null URL and -1
										// size are the values pushLocalChanges passes for an
										// unchanged file.
										CloudApi.getInstance()
												.updateFileRemote(
														process.id,
														process.serverId,
														process.parentId,
														process.name, null, -1);
									}
								} catch (AppException e) {
									e.printStackTrace();
								}
							};
						}.start();
					}
					break;
				default:
					break;
				}
			} else {
				// onDestroy then shuts the executor down, which lets jobs already queued finish.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Bulk insert for the merge's fast path, holding the same shared lock as insertIfAbsent so the
	 * two don't interleave; true when insertList reports at least one row.
	 */
	private static boolean insertServers(List<ScanProcess> serverDatas) {
		synchronized (TextUtil.SYN_FORBID_RE_CREATE) {
			AppLogger.logMessage(AppLogger.debugTag, "servers:"
					+ serverDatas.size());
			ScanDatabase db = new ScanDatabase(MyApplication.getInstance());
			int count = db.insertList(serverDatas);
			AppLogger.logMessage(AppLogger.debugTag, "servers:"
					+ serverDatas.size() + ",count:" + count);
			return (count > 0);
		}
	}

	/**
	 * Inserts a server row only if no local row has its serverId, and returns true when it
	 * inserted; lookup and insert happen under the shared lock, so two callers can't both insert
	 * one serverId.
	 */
	private static boolean insertIfAbsent(ScanProcess scanProcess) {
		synchronized (TextUtil.SYN_FORBID_RE_CREATE) {
			ScanDatabase db = new ScanDatabase(MyApplication.getInstance());
			db.open();
			ScanProcess local = db.getByServerId(scanProcess.serverId);
			if (local != null) {
				db.close();
				return false;
			}
			AppLogger.logMessage(AppLogger.debugTag, "scanProcess:" + local
					+ ",server:" + scanProcess.toString());
			// Set to now here, so both ternaries below take createTime and displayOrder equals the
			// insert time.
			scanProcess.createTime = System.currentTimeMillis();
			// Only a fresh timestamped path is assigned; no image is downloaded here.
			scanProcess.originPath = new File(
					FileUtil.getDir(".origin"),
					System.currentTimeMillis() + ".jpg").getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put("originPath", scanProcess.originPath);
			long currentTime = System.currentTimeMillis();
			values.put("createTime", scanProcess.createTime > 0 ? scanProcess.createTime
					: currentTime);
			values.put("displayOrder", scanProcess.createTime > 0 ? scanProcess.createTime
					: currentTime);
			values.put("name", scanProcess.name);
			values.put("parent_id", scanProcess.parentId);
			values.put("directory", scanProcess.directory);
			values.put("serverId", scanProcess.serverId);
			// pushed 1 marks the row as a server copy without local edits, which sends it down the
			// merge's pushed == 1 branch on later runs.
			values.put("pushed", 1);
			values.put("file_url", scanProcess.fileUrl);
			values.put("handleOver", 1);
			values.put("serverLastUpdateTime", scanProcess.serverLastUpdateTime);
			db.insert(values);
			AppLogger.logMessage(AppLogger.debugTag,
					"server:" + scanProcess.toString());
			db.close();
			return true;
		}
	}

	/** Takes the server's file (its URL, and the image into handlePath) and name over into the local record. */
	private void updateFromServer(ScanProcess orignalData,
			ScanProcess localData) {
		AppLogger.logMessage(AppLogger.debugTag, "server:" + orignalData
				+ ",local:" + localData);
		if (localData.directory == 0) {// 文件
			// 下载图片
			String origin = orignalData.fileUrl;
			String local = localData.fileUrl;
			// Downloads when either URL is empty or they differ: local "a.jpg" against server
			// "b.jpg" downloads the server file into handlePath.
			if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(local)
					|| !origin.equals(local)) {
				String originPath = localData.handlePath;
				// With no handlePath, the image goes to a new timestamped file instead.
				if (TextUtils.isEmpty(originPath)) {
					originPath = new File(FileUtil.getDir(".origin"),
							System.currentTimeMillis() + ".jpg")
							.getAbsolutePath();
				}
				// The download reports back through a callback, so a latch turns it into a
				// blocking wait on the executor thread; success and failure both release it.
				final CountDownLatch latch = new CountDownLatch(1);
				MediaLoader.getInstance().download(originPath,
						orignalData.fileUrl, new DownloadCallback() {
							@Override
							public void onSuccess(String path) {
								latch.countDown();
							}

							@Override
							public void onProgress(long progress, long total) {

							}

							@Override
							public void onFailure(String error) {
								latch.countDown();
							}
						});
				try {
					// Waits at most 10 seconds; the database update below runs whether the
					// download finished, failed or timed out.
					latch.await(10L, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		ScanDatabase temp = new ScanDatabase(HandleService.this);
		temp.open();
		String serName = orignalData.name;
		ContentValues values = new ContentValues();
		// Name written only when it differs; serverLastUpdateTime takes the server's value, so the
		// next merge compares against this server version.
		if (!serName.equals(localData.name)) {
			values.put("name", serName);
		}
		values.put("updateTime", System.currentTimeMillis());
		values.put("serverLastUpdateTime", orignalData.serverLastUpdateTime);
		// The server's file, so thumbnails and missing originals load the image taken over.
		values.put("file_url", orignalData.fileUrl);
		temp.update(values, localData.id);
		temp.close();
	}

	/** Sends the local changes that differ from the server's record. */
	private static void pushLocalChanges(ScanProcess orignalData,
			ScanProcess localData) throws AppException {
		boolean isSameServer = true;
		String origin = orignalData.fileUrl;
		String local = localData.fileUrl;
		// Directories carry no file, so their URL always counts as unchanged.
		if (localData.directory == 0) {
			if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(local)
					|| !origin.equals(local)) {
				isSameServer = false;
			}
		}

		boolean isSameName = true;
		String serName = orignalData.name;
		String locName = localData.name;
		// An empty value on either side counts as a difference, so the local value is sent.
		if (TextUtils.isEmpty(serName) || TextUtils.isEmpty(locName)
				|| !serName.equals(locName)) {
			isSameName = false;
		}

		boolean isSamePid = true;
		String serParentId = orignalData.parentId;
		String locParentId = localData.parentId;
		if (TextUtils.isEmpty(serParentId) || TextUtils.isEmpty(locParentId)
				|| !serParentId.equals(locParentId)) {
			isSamePid = false;
		}
		// isSameServer was computed before this upload, so an empty local URL always counts as
		// changed and the URL sent is whatever localData holds after uploadScanFile returns.
		if (TextUtils.isEmpty(local)) {
			CloudApi.getInstance().uploadScanFile(localData);
		}
		// Null, or -1 for the size, leaves a field out: names "A" and "B" with the same parent and
		// URL send (id, serverId, null, "B", null, -1).
		CloudApi.getInstance().updateFileRemote(localData.id,
				localData.serverId,
				isSamePid ? null : localData.parentId,
				isSameName ? null : localData.name,
				isSameServer ? null : localData.fileUrl,
				isSameServer ? -1 : localData.fileSize);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != executor) {
			// shutdown lets jobs already queued finish but accepts no new ones.
			executor.shutdown();
			executor = null;
		}
	}
}
