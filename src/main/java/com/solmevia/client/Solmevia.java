package com.solmevia.client;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

/**
 * Process-wide coordinator for authentication, question fetching, answering and image downloads.
 * mState allows only one server round trip at a time.
 */
public class Solmevia implements ImageDownloader.Listener {
	
	// If the question time taken is below this, we consider this as an invalid answer
	// This is milliseconds
	private static final int ANSWER_TIME_TAKEN_THRESHOLD_MS = 500;
	
	// Number of questions to fetch
	private static final int QUESTIONS_FETCH_CHUNK = 10;
	
	// Fetch more questions when the number of unanswered questions is at or below this
	private static final int QUESTIONS_FETCH_BELOW_COUNT = 1;
	
	private static final String TAG = Solmevia.class.getName();
	
	// Singleton
	private static Solmevia mSingleton = null;
	
	private Context mContext;
	
	// Backend object to perform server operations
	private Backend mBackend;
	
	// Database for storing the questions and answers, user data
	private Database mDatabase;
	
	// image downloader
	private ImageDownloader mImageDownloader;
	
	// Fetches location coordinates
	private LocationFetcher mLocationFetcher;
	
	// rowid of the last answer sent that was acknowledged by the server
	// this is saved into db so its persistent
	private long mLastSentAnswerId;
	
	// id of the user, stored in db
	private String mUserId;
	
	// last answered question rowid, stored in db, this is used to find
	// and send next question
	private long mLastAnsweredQuestionId;
	
	// last time when getNextQuestion was called, stored in db
	private long mLastGetQuestionTime;
	
	// list of calls made to getNextQuestion that are waiting to get a question
	private ArrayList<GetNextQuestionListener> mGetNextQuestionListeners = new ArrayList<GetNextQuestionListener>();
	
	/**
	 * Stores a list of image filepaths that were downloaded for the last
	 * fetched question. These files will be deleted once the last fetched
	 * question is answered.
	 */
	private ArrayList<String> mLastFetchedQuestionImageFiles = new ArrayList<String>();
	
	// rowids of questions whose image download failed, downloaded again when next asked for
	private HashSet<Long> mFailedImageRowIds = new HashSet<Long>();
	
	// state of the question manager, will guard requests that cant
	// be processed at the time.
	private enum State {
		IDLE,
		AUTHENTICATING,
		GETTING_LOCATION,
		SENDING_ANSWERS,
		GETTING_QUESTIONS
	}
	private State mState;
	
	// app id
	private String appId;
	
	public interface AuthenticateUserListener {
		void onSuccess();
		void onError(int error);
	}
	
	public interface GetNextQuestionListener {
		void onSuccess(Question question);
		void onError(int error);
	}
	
	private Solmevia(Context context, String appId) {
		mContext = context;
		mBackend = new Backend(context);
		mDatabase = new Database(context);
		mImageDownloader = new ImageDownloader(context, this);
		mLocationFetcher = new LocationFetcher();
		mUserId = mDatabase.getUserId();
		mLastAnsweredQuestionId = mDatabase.getLastAnsweredQuestion();
		mLastSentAnswerId = mDatabase.getLastSentAnswer();
		mLastGetQuestionTime = mDatabase.getLastGetQuestionTime();
		mState = State.IDLE;
		this.appId = appId;
		fetchAllPendingImageUrls();
	}
	
	/**
	 * Must be called before using other APIs of solmevia.
	 * This api should be called in onCreate method of your Application or Activity.
	 *
	 * @param context
	 * @return	true if success, false otherwise
	 */
	public static boolean initialize(Context context, String appId) {
		// A second call keeps the existing instance and ignores the new context and appId.
		if (mSingleton != null) {
			return false;
		}
		// The application context, so the singleton keeps no activity alive.
		mSingleton = new Solmevia(context.getApplicationContext(), appId);
		Log.i(TAG, "Solmevia library initialized.");
		return true;
	}
	
	public static void close() {
		if (mSingleton != null) {
			// After this, initialize can create a fresh instance.
			mSingleton.mDatabase.close();
			mSingleton.mImageDownloader.close();
			mSingleton = null;
		}
	}
	
	public static Solmevia getInstance() throws IllegalStateException {
		if (mSingleton == null) {
			// Until initialize succeeds, or after close, every caller fails here.
			throw new IllegalStateException("Solmevia library has not been initialized.");
		} else {
			return mSingleton;
		}
	}

	public boolean isUserAuthenticated()
	{
		if(mUserId != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Writes all sticky data into the database
	 */
	private void saveUserDataInDb() {
		// All sticky fields are written together, so each setter below persists the full set.
		mDatabase.updateUserData(mUserId, mLastAnsweredQuestionId, mLastSentAnswerId, mLastGetQuestionTime, appId);
	}
	
	private void setLastAnsweredQuestionId(long rowid) {
		mLastAnsweredQuestionId = rowid;
		saveUserDataInDb();
	}
	
	private void setLastSentAnswerId(long rowid) {
		mLastSentAnswerId = rowid;
		saveUserDataInDb();
	}
	
	private void setLastGetQuestionTime() {
		mLastGetQuestionTime = new Date().getTime();
		saveUserDataInDb();
	}

	/**
	 * Authenticate user with solmevia servers.
	 * 
	 * @param email
	 * @param listener
	 * @return true if can process (doesn't mean success), false otherwise
	 */
	public boolean authenticateUser(String email, final AuthenticateUserListener listener) {
		if (mUserId != null) {
			Log.w(TAG, "User already authenticated");
			// The listener is called synchronously here, and email is ignored once a user id
			// exists.
			listener.onSuccess();
			return true;
		}
		
		if (mState != State.IDLE) {
			Log.w(TAG, "Can't authenticate in this state, " + mState);
			// The listener is not called when false is returned.
			return false;
		}
		
		// Identifier means IMEI for phones, or android id in case of tablet
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String identifier = tm.getDeviceId();
		if(identifier == null) {
			// A device with no device id falls back to ANDROID_ID.
			identifier = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} else if(isEmulator() || identifier.equals("000000000000000")) {
			// Could be a emulator, choose a random identifier so that we don't 
			// run into problems with server for duplicates
			String alphabet = "0123456789ABCDEF"; 
			int N = alphabet.length(); 
			Random r = new Random(); 
			StringBuffer sb = new StringBuffer();
			// 15 characters from a 16-symbol alphabet. A new value is drawn on every call, so an
			// emulator gets a fresh identity each time it authenticates.
			for (int i = 0; i < 15; i++) { 
				sb.append(alphabet.charAt(r.nextInt(N)));
			}
			identifier = sb.toString();
		} 

		setState(State.AUTHENTICATING);
		mBackend.authenticateUser(identifier, 1, android.os.Build.VERSION.RELEASE, email, appId, new Backend.OnListener() {
			public void onError(int error) {
				setState(State.IDLE);
				listener.onError(error);
			}

			public void parseJson(JsonReader reader) throws IOException {
				boolean userIdRead = false;
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("id")) {
						// A new user starts from the beginning: counters reset to 0, so questions
						// and answers are read from the first db row.
						mUserId = reader.nextString();
						mLastAnsweredQuestionId = 0;
						mLastSentAnswerId = 0;
						mLastGetQuestionTime = 0;
						saveUserDataInDb();
						userIdRead = true;
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Back to IDLE before notifying, so the listener can start another request.
				setState(State.IDLE);

				if (!userIdRead) {
					Log.e(TAG, "user id not found in server response");
					listener.onError(Constants.STATUS_CODE_PROTOCOL_ERROR);
				} else {
					Log.e(TAG, "Solmevia Authentication onSuccess");
					listener.onSuccess();
					// Prefetches questions right after a successful login.
					maybeFetchNextSetOfQuestions();
				}
			}
		});

		return true;
	}
	
	private boolean isEmulator() {
		boolean result = android.os.Build.FINGERPRINT.startsWith("generic");
		if (result) {
			return true;
		}
		result |= android.os.Build.FINGERPRINT.startsWith("unknown");
		if (result) {
			return true;
		}
		result |= android.os.Build.MODEL.contains("google_sdk");
		if (result) {
			return true;
		}
		result |= android.os.Build.MODEL.contains("Emulator");
		if (result) {
			return true;
		}
		result |= android.os.Build.MODEL.contains("Android SDK built for x86");
		if (result) {
			return true;
		}
		result |= android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic");
		if (result) {
			return true;
		}
		result |= "google_sdk".equals(android.os.Build.PRODUCT);
		if (result) {
			return true;
		}

		return result;
	}

	/**
	 * Goes through all questions in DB and checks for pending image urls to be downloaded.
	 * Starts downloads for all these urls.
	 */
	private void fetchAllPendingImageUrls() {
		// An IOException stops starting further downloads; those already started continue.
		try {
			for (Database.ImageUrlsData item : mDatabase.getImageUrlsToDownload()) {
				for (String url : item.mUrls) {
					mImageDownloader.downloadImage(item.mRowId, url);
				}
			}
		} catch (IOException e) {
			// exception here should mean some db error, we will simply ignore
			Log.e(TAG, "Exception when starting to download all pending images", e);
		}
	}
	
	private void invokeGetNextQuestionListeners(int error, Question question) {
		ArrayList<GetNextQuestionListener> listeners = mGetNextQuestionListeners;
		// The list is swapped before the callbacks run, so listeners added during a callback wait
		// for the next round.
		mGetNextQuestionListeners = new ArrayList<GetNextQuestionListener>();
		for (GetNextQuestionListener listener : listeners) {
			// error 0 means success, and question may then be null when none is available.
			if (error != 0) {
				listener.onError(error);
			} else {
				listener.onSuccess(question);
			}
		}
		if (!listeners.isEmpty()) {
			// Starts the answer timer only when a question was actually handed to someone.
			setLastGetQuestionTime();
		}
	}
	
	/**
	 * Returns false only when the db has no question after the last answered one. A db error or a
	 * pending image returns true and leaves the listeners queued; an image that failed is
	 * downloaded again.
	 */
	private boolean getNextQuestionFromDbAndInvokeListeners() {
		Database.QuestionData questionData = null;
		try {
			questionData = mDatabase.getQuestionAfter(mLastAnsweredQuestionId);
		} catch (IOException e) {
			Log.e(TAG, "Exception while reading a question from db!", e);
			return true;
		}
		Question question = questionData.mQuestion;
		if (question == null) {
			return false;
		}
		// onImageDownloadSuccess retries delivery once the file is stored.
		if (question.getImage() != null && question.getLocalImage() == null) {
			if (mFailedImageRowIds.remove(questionData.mRowId)) {
				mImageDownloader.downloadImage(questionData.mRowId, question.getImage());
			}
			// Still waiting for this image to finish.
			return true;
		}
		
		// These files are deleted when this question is answered.
		mLastFetchedQuestionImageFiles.clear();
		if (question.getLocalImage() != null) {
			mLastFetchedQuestionImageFiles.add(question.getLocalImage());
		}
		
		invokeGetNextQuestionListeners(0, question);
		return true;
	}

	/**
	 * This is the only api that client needs to call to get questions.
	 * This call is asynchronous, so its suggested that caller is aware of this and doesn't
	 * cause a hang. If the question is not available in the database, it will automatically
	 * make a server call.
	 * 
	 * @param listener
	 */
	public void getNextQuestion(GetNextQuestionListener listener) {
		// Queued first, so it may be invoked before this method returns.
		mGetNextQuestionListeners.add(listener);
		if (!getNextQuestionFromDbAndInvokeListeners()) {
			// We don't have a next question in db, make a server request
			sendAnswersAndFetchQuestionsFromServer();
		}
	}

	public boolean answerLastQuestion(Answer answer) {
		Database.QuestionData questionData = null;
		try {
			questionData = mDatabase.getQuestionAfter(mLastAnsweredQuestionId);
		} catch (IOException e) {
			Log.e(TAG, "Exception while reading a question from db!", e);
			return false;
		}

		Question question = questionData.mQuestion;
		if (question == null) {
			return false;
		}
		if (question.getAnswer() != null) {
			// Question is already answered!
			return true;
		}

		// Example: the question is handed out at t=1000 ms and answered at t=1300 ms, giving 300
		// ms. That is below 500, so the answer is rejected.
		long timeTaken = new Date().getTime() - mLastGetQuestionTime;
		if (timeTaken < ANSWER_TIME_TAKEN_THRESHOLD_MS) {
			// We consider this as an invalid answer
			Log.w(TAG, "Time taken to answer is lower than threshold - " + timeTaken);
			return false;
		}
		answer.setTimeTaken(timeTaken);
		question.setAnswer(answer);
		try {
			mDatabase.updateQuestion(questionData.mRowId, question);
		} catch (IOException e) {
			Log.e(TAG, "Exception while saving answer to db!", e);
			return false;
		}

		// The pointer advances only after the answer is saved, so a failed save leaves this
		// question as the next one.
		setLastAnsweredQuestionId(questionData.mRowId);
		for (String path : mLastFetchedQuestionImageFiles) {
			mImageDownloader.deleteCachedFile(path);
		}
		mLastFetchedQuestionImageFiles.clear();

		return true;
	}
	
	/**
	 * If the state is in not busy state, sees if we need to fetch next set of questions.
	 * If we aren't busy, it sends any pending answers and requests next set of questions.
	 */
	private void maybeFetchNextSetOfQuestions() {
		// IDLE and AUTHENTICATING pass this check.
		if (mState == State.GETTING_LOCATION || mState == State.SENDING_ANSWERS || mState == State.GETTING_QUESTIONS) {
			return;
		}
		// With a threshold of 1, a fetch starts once at most one unanswered question remains.
		if (mDatabase.getNumQuestionsAfter(mLastAnsweredQuestionId) <= QUESTIONS_FETCH_BELOW_COUNT) {
			sendAnswersAndFetchQuestionsFromServer();
		}
	}
	
	/**
	 * Fetches the location, sends any pending answers and then requests the next set of questions.
	 */
	private void sendAnswersAndFetchQuestionsFromServer() {
		// A request already in flight serves the queued listeners when it finishes.
		if (mState != State.IDLE) {
			if (mState == State.GETTING_LOCATION || mState == State.GETTING_QUESTIONS || mState == State.SENDING_ANSWERS) {
				// This is ok.
			} else {
				Log.w(TAG, "Can't get questions in this state, " + mState);
			}
			return;
		}

		setState(State.GETTING_LOCATION);
		mLocationFetcher.getLocation(mContext, new LocationFetcher.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				// A missing location is sent as 0.0, 0.0.
				final double lat = location == null ? 0.0 : location.getLatitude();
				final double lng = location == null ? 0.0 : location.getLongitude();
				
				Database.AnswersData answersData = null;
				try {
					answersData = mDatabase.getAnswersJson(mLastSentAnswerId, mLastAnsweredQuestionId);
				} catch (IOException e) {
					Log.e(TAG, "Exception while reading answer from db!", e);
					setState(State.IDLE);
					return;
				}
				
				// A positive row id means at least one answered question has not yet been
				// acknowledged.
				if (answersData.mLastAnswerRowId > 0) {
					setState(State.SENDING_ANSWERS);
					mBackend.sendAnswers(mUserId, lat, lng, answersData.mAnswers, getBackendSendAnswersListener(answersData.mLastAnswerRowId));
				} else {
					// We don't have any answers to be sent. Lets directly fetch the questions.
					setState(State.GETTING_QUESTIONS);
					mBackend.getQuestions(mUserId, QUESTIONS_FETCH_CHUNK, getBackendGetQuestionsListener());
				}
			}
		});
	}
	
	private Backend.OnListener getBackendSendAnswersListener(final long lastSentAnswerId) {
		return new Backend.OnListener() {
			@Override
			public void onError(int error) {
				Log.d(TAG, "error in sending answers " + error);
				setState(State.IDLE);
				// A failed send fails all waiting listeners, and no questions are fetched.
				invokeGetNextQuestionListeners(error, null);
			}

			@Override
			public void parseJson(JsonReader reader) throws IOException {
				// Advanced only on server acknowledgement, so unacknowledged answers are resent
				// next round.
				setLastSentAnswerId(lastSentAnswerId);
				setState(State.GETTING_QUESTIONS);
				mBackend.getQuestions(mUserId, QUESTIONS_FETCH_CHUNK, getBackendGetQuestionsListener());
			}
		};
	}
	
	private Backend.OnListener getBackendGetQuestionsListener() {
		return new Backend.OnListener() {
			@Override
			public void onError(int error) {
				Log.d(TAG, "error in getting questions " + error);
				setState(State.IDLE);
				invokeGetNextQuestionListeners(error, null);
			}

			@Override
			public void parseJson(JsonReader reader) throws IOException {
				boolean gotQuestions = false;
				reader.beginArray();
				while (reader.hasNext()) {
					String surveyId = null;
					String surveyName = null;
					int surveyLength = -1;
					int questionStart = -1;
					ArrayList<Question> questions = new ArrayList<Question>();
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("name")) {
							surveyName = reader.nextString();
						} else if (name.equals("id")) {
							surveyId = reader.nextString();
						} else if (name.equals("length")) {
							surveyLength = reader.nextInt();
						} else if (name.equals("questionStart")) {
							questionStart = reader.nextInt();
						} else if (name.equals("questions")) {
							reader.beginArray();
							while (reader.hasNext()) {
								questions.add(Question.readFromJson(reader));
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					
					// Questions from earlier surveys in the same response are already stored; this
					// survey's are not.
					if (surveyName == null || surveyId == null || surveyLength == -1 || questionStart == -1) {
						// Mandatory fields are missing
						throw new IOException("Mandatory fields missing in getQuestions response");
					}
					
					gotQuestions |= (questions.size() > 0);
					for (int i = 0; i < questions.size(); ++i) {
						Question question = questions.get(i);
						// Serial numbers run on from questionStart: a start of 5 with 3 questions
						// gives 5, 6, 7.
						question.setSurveyFields(surveyId, surveyName, surveyLength, questionStart + i);
						// The row id doubles as the download request id that
						// onImageDownloadSuccess receives.
						long rowid = mDatabase.addQuestion(question);
						if (question.getImage() != null) {
							mImageDownloader.downloadImage(rowid, question.getImage());
						}
					}
				}
				reader.endArray();
				// IDLE is set before delivering, so listeners can trigger another fetch.
				setState(State.IDLE);
				
				if (gotQuestions) {
					// See if we can immediately go to a new question!
					// if image is being fetched, we will do this again once the image is fetched
					getNextQuestionFromDbAndInvokeListeners();
				} else {
					// Maybe the server doesn't have any more questions
					invokeGetNextQuestionListeners(0, null);
				}
			}
		};
	}

	private void setState(State newState) {
		Log.d(TAG, "setState " + newState);
		mState = newState;
	}

	@Override
	public void onImageDownloadSuccess(long requestId, String url, String filepath) {
		try {
			Question question = mDatabase.getQuestion(requestId);
			question.setLocalImage(filepath);
			mDatabase.updateQuestion(requestId, question);
			// Delivery is retried only when someone is waiting.
			if (mGetNextQuestionListeners.size() > 0) {
				// Someone is waiting for this image!
				getNextQuestionFromDbAndInvokeListeners();
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception when processing image download success", e);
		}
	}

	@Override
	public void onImageDownloadFailed(long requestId, String url) {
		mFailedImageRowIds.add(requestId);
		// Only the image of the next question fails the waiting listeners, with a network error. The db
		// is read only when someone is waiting, as in onImageDownloadSuccess.
		try {
			if (mGetNextQuestionListeners.size() > 0
					&& mDatabase.getQuestionAfter(mLastAnsweredQuestionId).mRowId == requestId) {
				invokeGetNextQuestionListeners(Constants.STATUS_CODE_NETWORK_ERROR, null);
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception when processing image download failure", e);
		}
	}
}
