/*
 * Checks that MediaDownloadService fetches collages whose local record is marked Downloading and
 * reports each one to the CollageDownloadReceiver passed in its start intent. Each test shares a
 * picpal between Bob and Ann at the backend, saves a local solmeraPicpal with status Downloading
 * and an empty path, and puts the receiver and the id list into the intent. The callbacks collect
 * result bundles. The first test checks one finish result whose image file has bytes and whose
 * path is saved in the local record. The second test sends two starts to one service and checks
 * that each receiver gets only its own collage.
 */
package com.solmera.picpal.solmeraServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solmera.picpal.Harness;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/** A collage left downloading, fetched by MediaDownloadService and reported to its CollageDownloadReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadServiceTest {

	private BackendServer iServer;

	@Before
	public void setUp() throws Exception {
		iServer = Harness.startBackend();
		Harness.resetStatics();
	}

	@After
	public void tearDown() {
		iServer.stop();
	}

	@Test
	public void aDownloadingCollageIsFetchedSavedAndReported() throws Exception {
		JSONObject lAnn = Harness.signInFacebook("fb1", "Ann");
		Harness.sharedPicpal("p2", Harness.registerFacebook("fb2", "Bob"), lAnn);
		solmeraPicpal lPicpal = new solmeraPicpal();
		lPicpal.setmID("p2");
		lPicpal.setmStatus("Downloading");
		// The empty path stands for a collage not yet on disk; after the download the record holds
		// the reported path.
		lPicpal.setmPath("");
		lPicpal.save();

		// As GalleryActivityFragment starts it for the feed's collages still downloading.
		List<Bundle> lResults = new ArrayList<>();
		// The receiver posts its results to a handler on the main looper, so they arrive only
		// while the main looper runs.
		CollageDownloadReceiver lReceiver = new CollageDownloadReceiver(new Handler(Looper.getMainLooper()));
		lReceiver.setReceiver((aCode, aData) -> {
			// The result code comes separately from the bundle, so it is stored in the bundle to
			// keep it with its data.
			aData.putInt("code", aCode);
			lResults.add(aData);
		});
		// The service reads the receiver from the "receiver" extra and the ids to fetch from
		// "incompletedList".
		Intent lStart = new Intent(RuntimeEnvironment.getApplication(), MediaDownloadService.class).putExtra("receiver", lReceiver)
				.putStringArrayListExtra("incompletedList", new ArrayList<>(Collections.singletonList("p2")));
		Robolectric.buildService(MediaDownloadService.class, lStart).create().startCommand(0, 1);
		// The download runs in the background, so the test waits before it reads the results.
		Harness.settle(6500);

		assertEquals(1, lResults.size());
		assertEquals(MediaDownloadService.DOWNLOAD_FINISH, lResults.get(0).getInt("code"));
		assertEquals("p2", lResults.get(0).getString("mediaID"));
		String lPath = lResults.get(0).getString("imagePath");
		// A non-empty file shows the image bytes were written.
		assertTrue(new File(lPath).length() > 0);
		assertEquals(lPath, solmeraPicpal.getMediaByMediaID("p2").getmPath());
	}

	/** Two callers that start the service one after the other each get their own collage. */
	@Test
	public void eachCallerGetsItsOwnCollage() throws Exception {
		JSONObject lAnn = Harness.signInFacebook("fb1", "Ann"), lBob = Harness.registerFacebook("fb2", "Bob");
		List<List<Bundle>> lResults = new ArrayList<>();
		List<Intent> lStarts = new ArrayList<>();
		for (String lID : new String[]{"p2", "p3"}) {
			Harness.sharedPicpal(lID, lBob, lAnn);
			solmeraPicpal lPicpal = new solmeraPicpal();
			lPicpal.setmID(lID);
			lPicpal.setmStatus("Downloading");
			lPicpal.setmPath("");
			lPicpal.save();
			List<Bundle> lReceived = new ArrayList<>();
			CollageDownloadReceiver lReceiver = new CollageDownloadReceiver(new Handler(Looper.getMainLooper()));
			// Each caller has its own list, so a result sent to the wrong receiver lands in the
			// wrong list.
			lReceiver.setReceiver((aCode, aData) -> lReceived.add(aData));
			lResults.add(lReceived);
			lStarts.add(new Intent(RuntimeEnvironment.getApplication(), MediaDownloadService.class).putExtra("receiver", lReceiver)
					.putStringArrayListExtra("incompletedList", new ArrayList<>(Collections.singletonList(lID))));
		}

		// withIntent on the same controller delivers the second start to the same service instance
		// with start id 2.
		Robolectric.buildService(MediaDownloadService.class, lStarts.get(0)).create().startCommand(0, 1)
				.withIntent(lStarts.get(1)).startCommand(0, 2);
		// The test waits for two results in total, then checks how they are split, so a result
		// that goes to the wrong receiver also fails.
		assertTrue(Harness.settleUntil(() -> lResults.get(0).size() + lResults.get(1).size() == 2, 15000));

		assertEquals(1, lResults.get(0).size());
		assertEquals("p2", lResults.get(0).get(0).getString("mediaID"));
		assertEquals(1, lResults.get(1).size());
		assertEquals("p3", lResults.get(1).get(0).getString("mediaID"));
	}
}
