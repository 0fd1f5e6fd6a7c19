package com.welletor.camera;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.nativesystem.ViewerJNI;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PanoToVideo{
	/***************************************************Private Variables****************************************************/
	public enum Resolution {
		PanoToVideoResolution1920x1080,     // Full HD Resolution
		PanoToVideoResolution1280x720,      // HD Resolution
		PanoToVideoResolution640x480       // VGA Resolution

	};
	public enum PanDirection {
		PanoToVideoPanDirectionLeftToRight,
		PanoToVideoPanDirectionRightToLeft
	}
	//    ***********************************************Input Parameters***********************************************************
	private String 				sourcePath;          // The path of the panorama file
	private long 				availableMemory;
	private Resolution 			resolution;     ///< The desired video resolution
	private double 				endHeading;
	private float 				rotationSpeed;
	private PanDirection 		panDirection;      ///< The desired pan direction.
	public Context 				context;
	//    *************************************************Framework************************************************************
	private boolean 			running = false;
	private String 				assetsDir,   ///< The directory where the SDK resources are located.
			outputPath;  ///< The path of the output video file.
	public PanoToVideoListener 	listener; ///< The pano to video delegate
	/**
	 * Static, so the 30 fps fallback in setupEncoder also applies to later instances. It also
	 * applies to later setRotationSpeed calls and to every frameTimeNs timestamp.
	 */
	private static int 			frameRate = 60;
	private static final File 	externalStorageDir = Environment.getExternalStorageDirectory();
	//***************************************************Timing Variables********************************************************
	private double 				startHeading;
	private int 				videoWidth, videoHeight; // dimensions of the desired video
	private boolean 			muxerStarted, cancelled;
	/**
	 * Converted from radians with 720/π, since π radians is 180 degrees, which is 720 quarters.
	 */
	private double 				currentAngle; // in quarters of a degree
	private int 				frameIndex;
	private float 				progress;
	// ***************************************************MediaCodec***********************************************************
	private MediaCodec encoder;
	private EglSurfaceHelper inputSurface;
	private MediaMuxer muxer;
	private MediaCodec.BufferInfo bufferInfo;
	private int trackIndex;
	//***************************************************Protocols***********************************************************
	public interface PanoToVideoListener {
		/**
		 * This method will be invoked when the creation of the video is finished. (successfully completed or not)
		 * @param path The path of the video file created
		 */
		public void onFinished(String path);

		public void onError(String errorMessage);
		/**
		 * This method will be invoked when the creation of the video is progressing.
		 * @param progress  The progress which is a value between 0 and 1
		 */
		public void onProgress(float progress);
		/**
		 * This method will be invoked when the creation of the video is canceled.
		 */
		public void onCancelled();
	};

	public PanoToVideo(Context context, String sourcePath, PanoToVideoListener listener){
		this.sourcePath = sourcePath;
		resolution = Resolution.PanoToVideoResolution640x480; // default resolution
		applyResolution();
		panDirection = PanDirection.PanoToVideoPanDirectionRightToLeft; // default pan direction

		// Runs before context is set, which is fine because setRotationSpeed only reads running
		// and the static frameRate.
		setRotationSpeed(10);
		this.context = context;
		this.listener = listener;

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		availableMemory = memoryInfo.availMem /(1024); // in kilobytes
		// default assets directory
		assetsDir = new File(externalStorageDir, "assets").toString();

		// Built after applyResolution, so the name carries the default height, giving
		// DMD_PanoToVideo-480p.mp4. A later setResolution call does not rename it.
		outputPath = new File(externalStorageDir, "DMD_PanoToVideo-"+videoHeight+"p"+".mp4").toString(); // set video output path

	}

	/****************************************************************************************************************************/
	/****************************************************MediaCodec**************************************************************/
	/****************************************************************************************************************************/

	/**
	 * Extracts all pending data from the encoder.
	 * <p>
	 * If endOfStream is not set, this returns when there is no more data to drain.  If it
	 * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
	 * Calling this with endOfStream set should be done once, right before stopping the muxer.
	 */
	private void drainEncoder(boolean endOfStream) {

		if (endOfStream) {
			encoder.signalEndOfInputStream();
		}
		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		while (true) {
			int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000); // blocks for up to 10 milliseconds
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				if (!endOfStream) {
					break;      // out of while
				} else {
					// With endOfStream set, keep polling in 10 ms waits until the buffer flagged
					// END_OF_STREAM comes out.
					continue;   // should happen if it takes time for the frame to become available
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = encoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// should happen before receiving buffers, and should only happen once
				if (muxerStarted) {
					// A track can only be added before muxer.start(), so a second format change
					// cannot be muxed.
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = encoder.getOutputFormat();

				// now that we have the output format, start the muxer
				trackIndex = muxer.addTrack(newFormat);
				// The muxer is started here and not in setupEncoder, because addTrack needs the
				// encoder's real output format.
				muxer.start();
				muxerStarted = true;
			} else if (encoderStatus < 0) {
				Log.w("ESB_PanoToVideo", "unexpected result from encoder.dequeueOutputBuffer: " +
						encoderStatus);
				// let's ignore it
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
							" was null");
				}

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0) {
					if (!muxerStarted) {
						// Encoded data arriving before INFO_OUTPUT_FORMAT_CHANGED would have no
						// track to go to.
						throw new RuntimeException("muxer hasn't started");
					}

					// adjust the ByteBuffer values to match BufferInfo
					encodedData.position(bufferInfo.offset);
					encodedData.limit(bufferInfo.offset + bufferInfo.size);

					muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
				}

				// Every dequeued buffer is handed back to the codec, including zero-size config
				// buffers, or the encoder runs out of output buffers.
				encoder.releaseOutputBuffer(encoderStatus, false);

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						Log.w("ESB_PanoToVideo", "reached end of stream unexpectedly");
					}
					break;      // out of while
				}
			}
		}
	}

	/**
	 * Generates the presentation time for frame N, in nanoseconds.
	 */
	private static long frameTimeNs(int frameIndex) {
		// The long multiply comes first so the product cannot overflow int. Frame 90 at 60 fps
		// gives 1,500,000,000 ns, which is 1.5 s.
		return 1000000000L * frameIndex / frameRate;
	}

	/***************************************************************************************************************************/
	/***************************************************Reset Flags*************************************************************/
	/***************************************************************************************************************************/

	private void resetFlags() {
		cancelled = false;
		muxerStarted = false;
		running = false;
	}

	/***************************************************************************************************************************/
	/***************************************************Set The Encoder*********************************************************/
	/***************************************************************************************************************************/

	/**********************
	 * Specs Checking for All devices
	 **********************/
	private int getCamcorderQuality(Resolution videoResolution) {
		// Any value not matched below falls back to 480p.
		int camCorderQuality = CamcorderProfile.QUALITY_480P;

		switch (videoResolution) {

			case PanoToVideoResolution640x480:
				camCorderQuality = CamcorderProfile.QUALITY_480P;
				break;
			case PanoToVideoResolution1280x720:
				camCorderQuality = CamcorderProfile.QUALITY_720P;
				break;
			case PanoToVideoResolution1920x1080:
				camCorderQuality = CamcorderProfile.QUALITY_1080P;
				break;

			default:
				break;
		}
		return camCorderQuality;
	}

	private void applyResolution() {
		switch (resolution) {
			case PanoToVideoResolution640x480:
				videoWidth = 640;
				videoHeight = 480;
				break;
			case PanoToVideoResolution1280x720:
				videoWidth = 1280;
				videoHeight = 720;
				break;
			case PanoToVideoResolution1920x1080:
				videoWidth = 1920;
				videoHeight = 1080;
				break;
			default:
				videoWidth = 640;
				videoHeight = 480;
				break;
		}
	}

	/**
	 * Configures encoder and muxer state, and prepares the input Surface.
	 */
	private void setupEncoder() {

		bufferInfo = new MediaCodec.BufferInfo();
		String outputMimeType = "video/avc";        // H.264 Advanced Video Coding

		// At 640x480 this is 2,150,400 bit/s. At 1920x1080 it is 14,515,200 bit/s.
		int bitRate = 7 * videoWidth * videoHeight; // 7 bits per pixel

		MediaFormat format = MediaFormat.createVideoFormat(outputMimeType, videoWidth, videoHeight);
		// Set some encoder properties
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		// The interval is in seconds, so one key frame every 10 s.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

		// Create a MediaCodec encoder with this format and wrap its input Surface for EGL rendering.
		// On failure, retry once at 30 frames per second.
		try {
			encoder = MediaCodec.createEncoderByType(outputMimeType);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			inputSurface = new EglSurfaceHelper(encoder.createInputSurface());
			encoder.start();
		} catch( Exception anyException) {
			try {
				encoder.release();
				encoder = null;

				// This writes the static field, so the rest of this run is timed at 30 fps. The
				// rotationSpeed computed earlier with 60 fps is left unchanged.
				frameRate = 30;
				format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				encoder = MediaCodec.createEncoderByType(outputMimeType);
				encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				inputSurface = new EglSurfaceHelper(encoder.createInputSurface());
				encoder.start();
				Log.d("ESB_PanoToVideo", "encoder now is 30FPS");
			} catch (Exception e) {
				Log.d("ESB_PanoToVideo", "Error Creating Encoder");
				return;
			}

		}

		// Create a MediaMuxer to finally create our video file
		try {
			muxer = new MediaMuxer(
					outputPath,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException ioe) {
			throw new RuntimeException("ESB_PanoToVideo MediaMuxer creation failed", ioe);
		}

		// Stays -1 until drainEncoder sees the output format and adds the track.
		trackIndex = -1;
		muxerStarted = false;
	}

	/**
	 * The encoder is stopped before its input surface and EGL state are torn down. The muxer is
	 * stopped last, after the final drain has written everything.
	 */
	private void releaseResources() {
		if (encoder != null) {
			encoder.stop();
			encoder.release();
			encoder = null;
		}
		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}
		if (muxer != null) {
			// A muxer that never got its track was never started, and stop() would throw.
			if (muxerStarted)
				muxer.stop();
			muxer.release();
			muxer = null;
		}
	}

	/*******************************************************************************************************************************/
	/********************************************Video Creation*******************************************************************/
	/*******************************************************************************************************************************/
	/**
	 * This method will start creating the video.
	 */
	public void startVideoCreation() {

		// A second call while a run is active does nothing. running is cleared only by resetFlags
		// at the end of the run.
		if(!running) {
			running = true;
			cancelled = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Progress, finish and cancel callbacks are posted here, so they run on the
					// main thread.
					final Handler handler = new Handler(context.getMainLooper());
					setupEncoder();
					// Without an encoder there is no surface to draw into: the run ends with an
					// error, reported on the main thread.
					if (inputSurface == null) {
						resetFlags();
						handler.post(new Runnable() {
							public void run() {
								listener.onError("Error creating the encoder");
							}
						});
						return;
					}
					// The EGL context must be current on this worker thread before glViewport and
					// any drawing below.
					inputSurface.makeCurrent();

					// split the source path into its directory and file name
					String resourcePath = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
					String fileName = sourcePath.substring(sourcePath.lastIndexOf("/")+1);


					// open the panorama in the native viewer
					ViewerJNI.view(true, (int)availableMemory, assetsDir, resourcePath, fileName, videoWidth, videoHeight, context.getResources().getDisplayMetrics().density, 0);

					ViewerJNI.setDim(videoWidth, videoHeight,
							1f);
					GLES20.glViewport(0, 0, videoWidth, videoHeight);

					// draw until the panorama is loaded, stopping on a native error
					while (!ViewerJNI.isReady()) {

						ViewerJNI.draw();
						if(ViewerJNI.getErrorCode() > 0) {
							// The run ends as a finished one does: encoder, muxer, surface and
							// viewer are released and the flags reset, and the error is posted to
							// the main thread.
							releaseResources();
							resetFlags();
							ViewerJNI.release();
							handler.post(new Runnable() {
								public void run() {
									listener.onError("Not enough memory");
								}
							});
							return;
						}

					}

					ViewerJNI.start(0.0, 0.0);
					// set a small heading and read back the lowest reachable heading
					ViewerJNI.setHeading(0.5);
					startHeading = ViewerJNI.getHeading();
					currentAngle = 0;
					frameIndex = 0;

					// set a heading near the end and read back the highest reachable heading
					ViewerJNI.setHeading(ViewerJNI.getFovx() - 0.1);
					// margin between the highest reachable heading and the panorama's width
					endHeading = ViewerJNI.getFovx() - ViewerJNI.getHeading();

					// if it's a sphere no need to move the focus
					if(Math.abs(ViewerJNI.getFovx() - 360 * Math.PI / 180) < 0.001)
					{
						// With both margins at 0, a right-to-left pan starts at heading 0 and runs
						// until it has turned a full 2π.
						startHeading = 0;
						endHeading = 0;
					}


					// This is the start position in quarter-degrees, the unit currentAngle and
					// rotationSpeed share.
					currentAngle = startHeading * 720.0 / Math.PI;
					ViewerJNI.setHeading(startHeading);

					// left to right starts from the other end of the panorama
					if(panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight) {

						// The margins are swapped so startHeading always names the margin at the
						// end where panning begins. The other end becomes the stop point.
						double tempAngle = startHeading;
						startHeading = endHeading;
						endHeading = tempAngle;
						ViewerJNI.setHeading(ViewerJNI.getFovx() - startHeading);
						currentAngle = (ViewerJNI.getFovx() - startHeading) * 720.0 / Math.PI;
					}

					// wait until the viewer is ready
					while (!ViewerJNI.isReady()) {
						ViewerJNI.draw();
					}

					// Loop to create the whole video
					boolean panning = true;
					while (panning) {

						if (cancelled) break; // stop loop if cancelled true

						// Remaining travel in radians to the stop point. Its sign depends on
						// direction, so only its absolute value is compared.
						double distance = panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight?
								(-startHeading + currentAngle * Math.PI / 720.0):
								(currentAngle * Math.PI / 720.0 + startHeading - ViewerJNI.getFovx());

						// One step is rotationSpeed·π/720 radians, and the threshold uses 750 so
						// it is slightly smaller than a step. With speed 2.34 a step is about
						// 0.0102 rad and the threshold about 0.0098 rad. The loop stops once less
						// than one step remains.
						if(Math.abs(distance) > (rotationSpeed * Math.PI / 750.0) && ViewerJNI.isReady()) {
							// get encoded data and feed it to muxer
							drainEncoder(false);

							ViewerJNI.draw();

							currentAngle = panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight? currentAngle - rotationSpeed: currentAngle + rotationSpeed;
							double tempPan = (currentAngle * Math.PI / 720.0f);
							ViewerJNI.setHeading( (currentAngle * Math.PI / 720.0f));
							// If the viewer clamped the heading further from the request than the
							// threshold, currentAngle snaps to the stop point. Distance then
							// becomes 0 and the loop ends on the next pass.
							if(Math.abs(tempPan - ViewerJNI.getHeading()) > (rotationSpeed * Math.PI / 750.0f) ) {
								currentAngle = panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight?
										startHeading * 720.0f / Math.PI :
										(ViewerJNI.getFovx() - startHeading) * 720.0f / Math.PI;
							}
							// The timestamp must be set before swapBuffers, which is what submits
							// the frame to the encoder.
							inputSurface.setPresentationTime(frameTimeNs(frameIndex++));
							inputSurface.swapBuffers();

							// This is the fraction of the span between the two margins covered so
							// far. It is inverted for left-to-right below so both directions
							// report 0 to 1.
							progress = (float)((1*((currentAngle * Math.PI / 720.0f) - startHeading)) /( ViewerJNI.getFovx() - 2 * startHeading));
							// The field is read when the posted runnable runs, so it may already
							// hold a later frame's value.
							handler.post(new Runnable() {
								public void run() {
									if(listener != null)
										listener.onProgress(panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight?
												-1 * progress + 1 : progress );
								}
							});
						} else panning = false;
					}

					//Terminate the encoder and close the resources

					//Calling this with endOfStream flag set should be done once.
					drainEncoder(true);

					//Release encoder and resources
					releaseResources();

					/// SET THE FLAGS TO FALSE
					resetFlags();

					ViewerJNI.release();

					// Posted only after the encoder, muxer and viewer are released, so outputPath
					// is a finished file when onFinished fires.
					handler.post(new Runnable() {
						public void run() {
							if(cancelled) {
								if(listener != null)
									listener.onCancelled();
							}
							else {
								if(listener != null)
									listener.onFinished(outputPath);
							}
						}
					});
				}
			}).start();
		}
	}
	/********************************************************************************************************************************/
	/****************************************************ModuleSDK*******************************************************************/
	/********************************************************************************************************************************/
	/**
	 * this method is for customizing the path where all the SDK resources are located.
	 * @param assetsDir the directory where the SDK resources are located
	 */
	public void setAssetsDir(String assetsDir) {
		this.assetsDir = assetsDir;
	}

	/********************************************************************************************************************************/
	/******************************************************VideoFileEncoder**********************************************************/
	/********************************************************************************************************************************/

	/**
	 * This method checks whether the device supports the given resolution for the output video.
	 * @param desiredResolution The desired resolution for the output video
	 * @return (boolean) YES if the desired resolution is supported, NO otherwise.
	 */
	public boolean isResolutionSupported(Resolution desiredResolution){
		// Support is judged by whether a camcorder profile of the matching quality exists, not by
		// querying the encoder.
		return CamcorderProfile.hasProfile(getCamcorderQuality(desiredResolution));
	}

	/**
	 * This method sets the rotation speed of the video; larger values rotate more slowly.
	 * Accepted values are between 5 and 50.
	 * @param rotationSpeed the desired rotation speed
	 * @return YES if everything works fine otherwise NO
	 */
	public boolean setRotationSpeed(float rotationSpeed) {
		if(running){
			Log.d("ESB_PanoToVideo", "You Cannot Change The Rotation Speed After Calling -startVideoCreation");
			return false;
		}
		else if(rotationSpeed>50){
			Log.d("ESB_PanoToVideo", "Warning : Rotation Speed max is 5!");
			return false;
		}
		else if(rotationSpeed < 5){
			Log.d("ESB_PanoToVideo", "Warning : Rotation Speed min is 1/16 degree/frame");
			return false;
		}
		else {
			// Converts the 5 to 50 input into quarter-degrees per frame. An input of 10 at 60 fps
			// gives 360/600·3.9 = 2.34, about 0.585° per frame. An input of 5 gives 4.68, and 50
			// gives 0.468.
			this.rotationSpeed = 360.0F / (frameRate * rotationSpeed) * 3.9F;
			return true;
		}
	}

	/**
	 * This method sets the output path for the output video file.
	 * @param path The desired output path.
	 */
	public void setOutputPath(String path) {
		// Unlike the other setters, this has no running check. The path is read once when the
		// muxer is created and again when onFinished is posted.
		outputPath = path;
	}

	/**
	 * This method sets the pan direction of the video.
	 * @return NO if you call it after starting the video creation, YES otherwise.
	 */
	public boolean setPanDirection(PanDirection panDirection) {
		if(running){
			Log.d("ESB_PanoToVideo", "You Cannot Change The Pan Direction After Calling -startVideoCreation");
			return false;
		}
		else {
			this.panDirection = panDirection;
			return true;
		}

	}

	/**
	 * This method sets the resolution for the output video. the resolution can be one of the followings:
	 * 1920x1080, 1280x720, 640x480. If the device is not able to support this resolution this method
	 * does nothing.
	 * @param desiredResolution The desired resolution for the output video
	 * @return YES if the resolution was applied. NO if you call it after starting the video creation or the device does not support the desired resolution.
	 */
	public boolean setResolution(Resolution desiredResolution) {
		if(running){
			Log.d("ESB_PanoToVideo", "You Cannot Change The Video Resolution After Calling -startVideoCreation");
			return false;
		}
		else if (CamcorderProfile.hasProfile(getCamcorderQuality(desiredResolution))) {

			// A rejected resolution leaves the previous one and its width and height in place.
			resolution = desiredResolution;
			applyResolution();

			return true;
		}
		else {
			Log.d("ESB_PanoToVideo", "This device does not support the desired resolution");
			return false;
		}
	}

	/*******************************************************************************************************************************/
	/***************************************************EglSurfaceHelper************************************************************/
	/*******************************************************************************************************************************/

	/**
	 * Holds state associated with a Surface used for MediaCodec encoder input.
	 * <p>
	 * The constructor takes a Surface obtained from MediaCodec.createInputSurface(), and uses
	 * that to create an EGL window surface.  Calls to eglSwapBuffers() cause a frame of data to
	 * be sent to the video encoder.
	 */
	private static class EglSurfaceHelper {

		private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
		private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
		private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
		private Surface surface;

		/**
		 * Prepares EGL.  We want a GLES 2.0 context and a surface that supports recording.
		 */
		public EglSurfaceHelper(Surface surface) {
			if (surface == null) {
				throw new NullPointerException();
			}
			this.surface = surface;
			initEgl();
		}

		private void checkEglError(String msg) {
			int error;
			if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
				throw new RuntimeException("ESB_PanoToVideo " + msg + ": EGL error: 0x" + Integer.toHexString(error));
			}
		}

		private void initEgl() {
			Log.d("ESB_PanoToVideo", "check error : 0is : "+ GLES20.glGetError() );
			display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			if (display == EGL14.EGL_NO_DISPLAY) {
				throw new RuntimeException("ESB_PanoToVideo unable to get EGL14 display");
			}

			Log.d("ESB_PanoToVideo", "check error : 1is : "+ GLES20.glGetError() );
			int[] majorVersions = new int[2];
			// Major and minor version are written into slots 0 and 1 of the same array.
			if (!EGL14.eglInitialize(display, majorVersions, 0, majorVersions, 1)) {
				throw new RuntimeException("ESB_PanoToVideo unable to initialize EGL14");
			}
			Log.d("ESB_PanoToVideo", "check error : 2is : "+ GLES20.glGetError() );
			int[] attribList = {
					EGL14.EGL_RED_SIZE, 8,
					EGL14.EGL_GREEN_SIZE, 8,
					EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_ALPHA_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					0x3142, 1, // EGL_RECORDABLE_ANDROID
					EGL14.EGL_NONE
			};

			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length,
					numConfigs, 0);
			checkEglError("eglCreateContext RGB888+recordable ES2");
			Log.d("ESB_PanoToVideo", "check error : 3is : "+ GLES20.glGetError() );
			// Request an OpenGL ES 2.0 context.
			int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION,
					2,
					EGL14.EGL_NONE};

			// EGL_NO_CONTEXT means this context shares no objects with any other context.
			eglContext = EGL14.eglCreateContext(display, configs[0],
					EGL14.EGL_NO_CONTEXT,
					attrib_list, 0);
			checkEglError("eglCreateContext");
			Log.d("ESB_PanoToVideo", "check error : 4is : "+ GLES20.glGetError() );
			int[] surfaceAttribs = new int[] {
					EGL14.EGL_NONE
			};
			eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface,
					surfaceAttribs, 0);
			checkEglError("eglCreateWindowSurface");
			Log.d("ESB_PanoToVideo", "check error : 5is : "+ GLES20.glGetError() );
		}

		/**
		 * Discards all resources held by this class, notably the EGL context.
		 */
		public void release() {
			if (display != EGL14.EGL_NO_DISPLAY) {
				// The context is unbound before the surface and context are destroyed, and
				// eglTerminate comes last.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
						EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(display, eglSurface);
				EGL14.eglDestroyContext(display, eglContext);
				EGL14.eglReleaseThread();
				EGL14.eglTerminate(display);
			}

			// This releases the Surface obtained from encoder.createInputSurface().
			surface.release();

			display = EGL14.EGL_NO_DISPLAY;
			eglContext = EGL14.EGL_NO_CONTEXT;
			eglSurface = EGL14.EGL_NO_SURFACE;

			surface = null;
		}

		/**
		 * Sets the presentation time stamp in nanoseconds.
		 */
		public void setPresentationTime(long nsecs) {
			// The timestamp is attached to the frame submitted by the next eglSwapBuffers and ends
			// up as that frame's time in the encoded output.
			EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
			checkEglError("eglPresentationTimeANDROID");
		}

		/**
		 * Makes our EGL context and surface current.
		 */
		public void makeCurrent() {
			EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
			checkEglError("eglMakeCurrent");
		}

		/**
		 * Calls eglSwapBuffers.  Use this to "publish" the current frame.
		 */
		public boolean swapBuffers() {
			boolean result = EGL14.eglSwapBuffers(display, eglSurface);
			checkEglError("eglSwapBuffers");
			return result;
		}
	}
}
