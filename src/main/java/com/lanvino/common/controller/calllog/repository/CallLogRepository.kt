/*
 * Keeps one call-history backend active at a time and forwards every read and write to it. The
 * backend is chosen from settings: BroadWorks enterprise history first, then remote sync,
 * otherwise the local database. A change to any of four watched settings destroys the current
 * backend and builds a new one. Each build also starts background cleanup: conference entries are
 * purged when collaboration is off, and recordings that are too short or too old are deleted.
 */
package com.lanvino.common.controller.calllog.repository

import android.app.Application
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.CallType.CONFERENCE
import com.lanvino.common.controller.calllog.db.calllogtable.CallType.CONFERENCE_HOSTED
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ESetting.*
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.storage.ExternalStorage
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class CallLogRepository(
	private val settings: Settings,
	private val db: CallLogDatabase,
	private val broadWorksModule: BroadworksModule?,
	private val rxSettingsOwner: RxSettingsOwner,
	private val networkStateReceiver: NetworkStateReceiver,
	private val remote: CallLogRemoteStorage,
	private val context: Application,
) : ISettingsObserver {
	private val TAG = "CallLogRepoManager"

	/**
	 * Holds the cleanup subscriptions started by create(). It must be declared before repo,
	 * because repo's initializer calls create(), which adds to it.
	 */
	private val composite = CompositeDisposable()

	/**
	 * This is built during construction, before the init block attaches the settings observer. So
	 * the first backend and the first cleanup run from the settings as they stand at that moment.
	 */
	private var repo = create()

	init {
		settings.attachWeakObserver(
			this,
			EnumSet.of(
				BroadWorksEnabled,
				BroadWorksEnterpriseCallLog,
				FeatureRemoteSync,
				UseCallHistoryStrettoSync,
			)
		)
	}

	/**
	 * The module is nullable, so the null check comes first. This check is what makes the `!!` in
	 * create() hold.
	 */
	private val isBwEnterpriseHistoryOn get() = broadWorksModule != null && broadWorksModule.isBroadworksFullEnabled && settings.getBool(BroadWorksEnterpriseCallLog)

	private val isSyncOn get() = settings.getBool(FeatureRemoteSync) && settings.getBool(UseCallHistoryStrettoSync)

	// Removes conference history from the local database while collaboration is disabled.
	private fun alignDataWithSettings() {
		val isFeatureEnabled = settings.getBool(FeatureCollaboration) && settings.getBool(CollaborationEnabled)
		// Either flag being false counts as disabled and triggers the purge.
		if (isFeatureEnabled) return

		Log.d(TAG, "Collaboration is off delete all collaboration history from local database.")
		// The filter drops an empty result, so the hard delete never runs with an empty id list.
		db.callLogDao()
			.getAllByCallTypes(arrayOf(CONFERENCE, CONFERENCE_HOSTED), settings.owner)
			.observeOn(Schedulers.io())
			.subscribeOn(Schedulers.io())
			.filter { it.isNotEmpty() }
			.subscribe({
				db.hardDeleteDao().delete(it.map { it.id })
				Log.d(TAG, "Deleted ${it.size} collaboration logs from db.")
			}, { Log.fail(TAG, "Error occurred while deleting collaboration history", it) })
			.addTo(composite)
	}

	suspend fun checkAndDeleteCallRecordingsIfNecessary() {
		// Zero means a rule is off. With both rules off, no records are read.
		if (settings.getInt(AutoDeleteRecordingsUnderS) == 0 && settings.getInt(AutoDeleteRecordingsOlderThanD) == 0) return

		db.callLogDao().getAllAsBlockingList(settings.owner)
			.filter { it.recordFileName.isNotEmpty() }
			.filter { entity ->
				val shortRecDeleteDuration = settings.getInt(AutoDeleteRecordingsUnderS)
				// The duration is truncated to whole seconds. With a limit of 10, a 9,500 ms
				// recording gives 9 < 10 and is deleted, while a 10,400 ms one gives 10 and is
				// kept.
				val shortRecDelete = shortRecDeleteDuration != 0 &&
					(RecordingUtils.getDurationMillis(context, entity.recordFileName) / 1000) < shortRecDeleteDuration
				val oldRecDeleteDuration = settings.getInt(AutoDeleteRecordingsOlderThanD)
				// With a limit of 30 days, a recording is removed once its date plus 2,592,000,000
				// ms lies before now.
				val oldRecDelete = oldRecDeleteDuration != 0 &&
					(entity.date + TimeUnit.DAYS.toMillis(oldRecDeleteDuration.toLong())) < System.currentTimeMillis()
				shortRecDelete || oldRecDelete
			}.forEach { entity ->
				ExternalStorage.getFile(context, entity.recordFileName)?.let {
					ExternalStorage.deleteFile(context, entity.recordFileName)
					db.callLogDao().updateRecordFileNameBlocking(entity.id, "")
				}
			}
	}

	/**
	 * Works like checkAndDeleteCallRecordingsIfNecessary but runs asynchronously on the io
	 * scheduler. It deletes files without checking first that they exist.
	 */
	private fun deleteCallRecordingsIfNecessary() {
		if (settings.getInt(AutoDeleteRecordingsUnderS) == 0 && settings.getInt(AutoDeleteRecordingsOlderThanD) == 0) return
		Log.d(TAG, "Start call recordings cleanup task")

		db.callLogDao()
			.getAll(settings.owner)
			.observeOn(Schedulers.io())
			.subscribeOn(Schedulers.io())
			.flatMapObservable { Observable.fromIterable(it) }
			.filter { it.recordFileName.isNotEmpty() }
			.filter { entity ->
				val shortRecDeleteDuration = settings.getInt(AutoDeleteRecordingsUnderS)
				val oldRecDeleteDuration = settings.getInt(AutoDeleteRecordingsOlderThanD)
				val shortRecDelete = shortRecDeleteDuration != 0 &&
					(RecordingUtils.getDurationMillis(context, entity.recordFileName) / 1000) < shortRecDeleteDuration
				val oldRecDelete = oldRecDeleteDuration != 0 &&
					(entity.date + TimeUnit.DAYS.toMillis(oldRecDeleteDuration.toLong())) < System.currentTimeMillis()
				shortRecDelete || oldRecDelete
			}.flatMapSingle {
				ExternalStorage.deleteFile(context, it.recordFileName)
				db.callLogDao().updateRecordFileName(it.id, "").map { _ -> it.id }
			}.subscribe(
				{ Log.d(TAG, "Deleted call recording for entity with id: $it") },
				{ Log.fail(TAG, "Error occurred while deleting collaboration history", it) }
			).addTo(composite)
	}

	suspend fun getCallRecordingWhereRecordingNameIs(name: String) = db.callLogDao().getCallLogWhereRecordFileNameIs(name)

	/**
	 * The set of changed settings is ignored. Any notification for the watched settings rebuilds
	 * the backend from scratch.
	 */
	override fun onSettingsChanged(changedSettings: Set<ESetting>) {
		repo.destroy()
		repo = create()
	}

	// Picks the repository implementation matching the current settings.
	private fun create(): CallLogApi {
		Log.d(TAG, "Creating repo instance")
		// Enterprise history wins when sync is also on.
		val repo = when {
			isBwEnterpriseHistoryOn -> BwCallLogDao(settings, networkStateReceiver, broadWorksModule!!)
			isSyncOn -> RemoteSyncRepoImpl(db, remote, settings, rxSettingsOwner)
			else -> LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner)
		}
		// Both cleanups start on every rebuild and finish asynchronously, after this method
		// returns.
		alignDataWithSettings()
		deleteCallRecordingsIfNecessary()
		Log.d(TAG, "${repo::class.java.name} repo impl created")
		return repo
	}

	/**
	 * These forwarders read repo at call time, so each call goes to the backend active at that
	 * moment.
	 */
	fun put(entity: CallLogEntity) = repo.put(entity)

	fun put(entities: MutableList<CallLogEntity>) = repo.put(entities)

	fun updateRecordFileName(id: Long, fileName: String) = repo.updateRecordFileName(id, fileName)

	fun get(id: Long) = repo.get(id)

	fun getLast(callType: CallType) = repo.getLast(callType)

	fun getAll() = repo.getAll()

	fun getAllNewImpl() = repo.getAllNewImpl()

	fun getAllMissedNewImpl() = repo.getAllMissedNewImpl()

	fun getAllConferencesNewImpl() = repo.getAllConferencesNewImpl()

	fun getAllCallLogsForSingleUserAsFlowImpl(
		numbers: List<String?>,
		collabLink: String = ""
	) = repo.getAllCallLogsForSingleUserAsFlowImpl(numbers, collabLink)

	// Deletion is handed to the active repo after a one second delay.
	fun delete(entities: List<CallLogEntity>): Single<Unit> {
		// The delay runs on RxJava's computation scheduler. Because repo is read inside flatMap, a
		// backend swapped in during that second receives the delete.
		return Single.just(Unit)
			.delay(1, TimeUnit.SECONDS)
			.flatMap { repo.delete(entities) }
	}

	fun delete(entity: CallLogEntity) = repo.delete(entity)

	fun delete(vararg callTypes: CallType) = repo.delete(*callTypes)

	fun deleteAll() = repo.deleteAll()

	fun markAllRead() = repo.markAllRead()

	/**
	 * Reads a property of the backend rather than calling a method.
	 */
	fun getCountOfUnreadMissedCalls() = repo.countOfUnreadMissedCalls

	fun getCountOfUnreadMissedCallsFlow(owner: String) = repo.getCountOfUnreadMissedCallsFlow(owner)

	fun getUnreadMissedCalls() = repo.unreadMissedCalls

	fun getCount() = repo.count

	fun destroy() {
		// clear() disposes pending cleanup work but leaves the composite usable.
		composite.clear()
		repo.destroy()
	}

}
