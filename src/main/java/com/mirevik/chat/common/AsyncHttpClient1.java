/*
 * Runs each HTTP POST on an Android AsyncTask so the blocking send happens off the main thread and
 * the handler callbacks happen back on it. In doInBackground a connection from createHttpInstance
 * is passed to the matching sendSync* method, and the outcome, either the response bytes or a
 * caught exception, is captured in an EventHandle; onPostExecute then runs that handle. Exceptions
 * map to handler calls: ConnectException to onConnectedTimeout, TimeoutException to
 * onRequestTimeout, HttpResponseError to onFailed with its status code and text, and any other
 * IOException or Throwable to onThrowable. The connection is disconnected in finally on every
 * path.
 */
package com.mirevik.chat.common;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class AsyncHttpClient1 extends AbstractHttpClient {

	public AsyncHttpClient1(int connectTimeout, int readTimeout) {
		super(connectTimeout, readTimeout);
	}

	public AsyncHttpClient1() {
		// Default timeouts: 8000 for connect and 20000 for read, in the units AbstractHttpClient
		// expects.
		this(8000, 20000);
	}

	/**
	 * Decodes the response with the charset, or the platform default when it is null, and hands it
	 * to onSuccess. A decode or parse failure is passed to onThrowable. An exception thrown by the
	 * handler is only printed here.
	 */
	private static void deliver(HttpResponseHandler responseHandler, byte[] jsonBytes, String charset) {
		JSONObject parsed;
		try {
			// An unknown charset name makes new String throw UnsupportedEncodingException, which
			// lands in the catch below and reaches onThrowable just like a JSON parse error.
			parsed = JSON.parseObject(charset == null ? new String(jsonBytes) : new String(jsonBytes, charset));
		} catch (Exception e) {
			try {
				responseHandler.onThrowable(e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Returning here keeps onSuccess from running once onThrowable has already reported
			// the failure.
			return;
		}
		// Kept in its own try so an exception thrown inside onSuccess is not mistaken for a parse
		// failure and reported a second time through onThrowable.
		try {
			responseHandler.onSuccess(parsed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void postParams(final String url, final RequestParams params,
			final String charset, final HttpResponseHandler responseHandler) {

		// AsyncTask expects execute to be called on the main thread, so postParams carries that
		// requirement; a new task is built per call because an AsyncTask can run only once.
		new AsyncTask<Void, Integer, EventHandle>() {
			// timing starts when the task is created
			long t = System.nanoTime();

			@Override
			protected EventHandle doInBackground(Void... arg0) {

				HttpURLConnection conn = null;
				// Final so the anonymous EventHandle below can capture it; it is assigned once,
				// only when the send returns normally.
				final byte[] jsonBytes;
				try {
					// The connection is opened inside the try so a failure to create it is also
					// mapped to a handler callback.
					conn = createHttpInstance(url);
					jsonBytes = sendSyncPostParams(conn, params, charset);
					// The handler is not called here; the handle is returned and run in
					// onPostExecute, so callbacks never run on the background thread.
					return new EventHandle() {

						@Override
						public void run() {
							deliver(responseHandler, jsonBytes, charset);

						}

					};

				} catch (ConnectException e) {
					// ConnectException extends IOException, so its catch has to come before the
					// IOException one; in the other order it would not compile.
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onConnectedTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final IOException e) {
					// An IOException that is not a ConnectException, such as a failed read, is
					// reported through onThrowable.
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (TimeoutException e) {
					// TimeoutException is checked, so this catch only compiles because the send
					// helper declares it; it is reported apart from a connect failure.
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onRequestTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final HttpResponseError e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								// Status code and text are read from the caught error when the
								// handle runs on the main thread.
								responseHandler.onFailed(e.getStatusCode(), e
										.getStatusText());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final Throwable e) {
					// Catches anything else, including runtime exceptions and errors, so
					// doInBackground always returns a handle and onPostExecute always has one to
					// run.
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} finally {
					// conn stays null when createHttpInstance threw. finally runs after the return
					// value is built, so the response bytes are already in memory before the
					// connection is closed.
					if (conn != null) {
						// Disconnect failures are only printed, so they cannot replace the handle
						// already chosen for return.
						try {
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// t restarts here so onPostExecute can time the handoff separately.
					t = System.nanoTime();
				}
			}

			@Override
			protected void onPostExecute(EventHandle result) {
				// t now holds nanoseconds from the end of doInBackground to here; dividing by
				// 1,000,000 truncates to whole milliseconds, e.g. 3,400,000 ns becomes 3.
				t = System.nanoTime() - t;
				t /= 1000000;
				// Runs whichever handle doInBackground built, so exactly one handler method is
				// invoked per request.
				result.run();
			}

		}.execute();

	}

	@Override
	public void postJSON(final String url, final JSONObject json,
			final String charset, final HttpResponseHandler responseHandler) {

		// Same flow as postParams, sending a JSON body through sendSyncPostJSON, without the
		// timing field.
		new AsyncTask<Void, Integer, EventHandle>() {

			@Override
			protected EventHandle doInBackground(Void... arg0) {

				HttpURLConnection conn = null;
				final byte[] jsonBytes;
				try {
					conn = createHttpInstance(url);
					jsonBytes = sendSyncPostJSON(conn, json, charset);
					return new EventHandle() {

						@Override
						public void run() {
							try {
								// Unlike deliver, a decode or parse failure here is only printed
								// and reaches no handler callback; a null charset makes new String
								// throw NullPointerException, which ends the same way.
								responseHandler.onSuccess(JSON
										.parseObject(new String(jsonBytes,
												charset)));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					};

				} catch (ConnectException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onConnectedTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final IOException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (TimeoutException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onRequestTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final HttpResponseError e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onFailed(e.getStatusCode(), e
										.getStatusText());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final Throwable e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onPostExecute(EventHandle result) {
				result.run();
			}

		}.execute();

	}

	@Override
	public void postBinary(final String url,
			final Map<String, String> headerMap, final byte[] bodys,
			final String Content_Type, final HttpResponseHandler responseHandler) {

		// Same flow as postParams, with caller-supplied headers, raw body bytes and content type
		// passed to sendSyncPostBinary.
		new AsyncTask<Void, Integer, EventHandle>() {

			@Override
			protected EventHandle doInBackground(Void... arg0) {

				HttpURLConnection conn = null;
				final byte[] jsonBytes;
				try {
					conn = createHttpInstance(url);
					jsonBytes = sendSyncPostBinary(conn, headerMap, bodys,
							Content_Type);
					
					return new EventHandle() {

						@Override
						public void run() {
							// No charset is given, so deliver decodes the response with the
							// platform default charset.
							deliver(responseHandler, jsonBytes, null);

						}

					};

				} catch (ConnectException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onConnectedTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final IOException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (TimeoutException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onRequestTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final HttpResponseError e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onFailed(e.getStatusCode(), e
										.getStatusText());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final Throwable e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onPostExecute(EventHandle result) {
				result.run();
			}

		}.execute();

	}

	@Override
	public void postText(final String url, final Map<String, String> headerMap,
			final String text, final HttpResponseHandler responseHandler) {

		new AsyncTask<Void, Integer, EventHandle>() {

			@Override
			protected EventHandle doInBackground(Void... arg0) {

				HttpURLConnection conn = null;
				final byte[] jsonBytes;
				try {
					conn = createHttpInstance(url);
					// The third argument is the body text, written as UTF-8 by sendSyncPostText.
					jsonBytes = sendSyncPostText(conn, headerMap, text);
					return new EventHandle() {

						@Override
						public void run() {
							try {
								// Decoded with the platform default charset; a parse failure is
								// only printed, not passed to the handler.
								responseHandler.onSuccess(JSON
										.parseObject(new String(jsonBytes)));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					};

				} catch (ConnectException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onConnectedTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final IOException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (TimeoutException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onRequestTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final HttpResponseError e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onFailed(e.getStatusCode(), e
										.getStatusText());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final Throwable e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onPostExecute(EventHandle result) {
				result.run();
			}

		}.execute();

	}

	@Override
	public void postMultiparts(String url, Multiparts params, String charset,
			HttpResponseHandler responseHandler) {

	}

	@Override
	public void postTranslate(final String url, final RequestParams params,
			final String charset, final HttpResponseHandler responseHandler) {

		// Same flow and timing as postParams, but the request is built by sendSyncTranslate.
		new AsyncTask<Void, Integer, EventHandle>() {
			// timing starts when the task is created
			long t = System.nanoTime();

			@Override
			protected EventHandle doInBackground(Void... arg0) {

				HttpURLConnection conn = null;
				final byte[] jsonBytes;
				try {
					conn = createHttpInstance(url);
					jsonBytes = sendSyncTranslate(conn, params, charset);
					return new EventHandle() {

						@Override
						public void run() {
							try {
								// Needs a non-null charset, as in postJSON; failures here are
								// printed and no callback runs.
								responseHandler.onSuccess(JSON
										.parseObject(new String(jsonBytes,
												charset)));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					};

				} catch (ConnectException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onConnectedTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final IOException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (TimeoutException e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onRequestTimeout();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final HttpResponseError e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onFailed(e.getStatusCode(), e
										.getStatusText());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} catch (final Throwable e) {
					return new EventHandle() {

						@Override
						public void run() {
							try {
								responseHandler.onThrowable(e);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					};
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Restarted so onPostExecute measures only the wait between background
					// completion and the main-thread callback.
					t = System.nanoTime();
				}
			}

			@Override
			protected void onPostExecute(EventHandle result) {
				// Elapsed time in whole milliseconds, computed the same way as in postParams.
				t = System.nanoTime() - t;
				t /= 1000000;
				result.run();
			}

		}.execute();

	}

}
