/*
 * Robolectric tests for the PGS static facade: each test builds an AppActivity, resets the PGSImpl
 * singleton and the Games fixtures, marks Google Play services as installed and calls PGS.Init.
 * Results then arrive as NativeGame callbacks once the main looper runs. The next helper is the
 * sync point: it idles the looper, waits for one named callback, then discards all else recorded,
 * so a later assertion sees only calls made after it. Tests cover sign-in and its failure path,
 * paged player lists and icons, invitations, turn-based matches, achievements, sharing intents,
 * Drive, location and snapshots.
 */
package com.galnenix.plugins.pgs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.galnenix.AppActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import game.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class PGSTest {
	private AppActivity activity;
	/**
	 * Player "a" is reused as the inviter and as a match participant across tests.
	 */
	private final Player a = new Player("a", "A", null);

	@Before
	public void setUp() throws Exception {
		// PGSImpl keeps a static instance; clearing it by reflection makes Init build a fresh one
		// bound to this test's activity.
		Field instance = PGSImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Games.reset();
		GoogleApiClient.sSignInFailure = null;
		NativeGame.clear();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Without this installed package, availability would not report SUCCESS; signInAndOut
		// removes it again to see SERVICE_MISSING.
		shadowOf(activity.getPackageManager()).installPackage(gms);
		PGS.Init(9);
	}

	/** The message of method, once the main looper has delivered the results; then forgets all. */
	private static String next(String method) {
		shadowOf(Looper.getMainLooper()).idle();
		String message = NativeGame.await(method);
		// Drain then clear drops every other callback this step produced, e.g. a pushed-invitation
		// result that arrives next to a load result.
		NativeGame.drain();
		NativeGame.clear();
		return message;
	}

	private ShadowActivity.IntentForResult started() {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void signInAndOut() {
		// Init signs in by itself, so the first result to wait for is the connection.
		next("onConnectedToPGS");
		assertTrue(PGS.SignedIn());
		assertEquals("Me", PGS.GetCurrentPlayerName());
		assertEquals("me", PGS.GetCurrentPlayerID());
		assertEquals(ConnectionResult.SUCCESS, PGS.IsPlayGameServicesAvailable());
		PGS.SignOut();
		next("onDisconnectedFromPGS");
		assertFalse(PGS.SignedIn());
		PGS.SignIn();
		next("onConnectedToPGS");

		// a refused sign-in: the player is asked to resolve it and cancels
		PGS.SignOut();
		next("onDisconnectedFromPGS");
		// A SIGN_IN_REQUIRED result with a pending intent makes the client ask the activity to
		// resolve it.
		GoogleApiClient.sSignInFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
				PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		PGS.SignIn();
		shadowOf(Looper.getMainLooper()).idle();
		// The resolution is started as an intent sender with request code 9001; a cancelled result
		// for 9001 ends in onConnectionFailedToPGS.
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
		next("onConnectionFailedToPGS");
		assertFalse(PGS.SignedIn());

		shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
		assertEquals(ConnectionResult.SERVICE_MISSING, PGS.IsPlayGameServicesAvailable());
	}

	@Test
	public void playersAndIcons() throws Exception {
		File png = new File(activity.getCacheDir(), "b.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Player b's icon is a real 100x80 PNG in the cache dir, so GetPlayerIcon can scale it to
		// the 64x64 checked below.
		Games.PLAYERS.addAll(Arrays.asList(a, new Player("b", "B", Uri.fromFile(png)), new Player("c", "C", null)));
		next("onConnectedToPGS");
		PGS.LoadInvitablePlayers(2, false);
		// The expected JSON is compared as a string, so the spacing after each brace is part of
		// the format. With a page size of 2, the three players split into [A,B], then [C], then an
		// empty list.
		assertEquals("[{ \"name\": \"A\", \"id\": \"a\"},{ \"name\": \"B\", \"id\": \"b\"}]", next("onPlayersLoadedSuccess"));
		PGS.LoadMoreInvitablePlayers(2);
		assertEquals("[{ \"name\": \"C\", \"id\": \"c\"}]", next("onPlayersLoadedSuccess"));
		PGS.LoadMoreInvitablePlayers(2);
		assertEquals("[]", next("onPlayersLoadedSuccess"));

		String icon = activity.getCacheDir() + "/icons/b.jpg";
		PGS.GetPlayerIcon("b", icon);
		assertEquals("b", next("onPlayerIconLoaded"));
		Bitmap written = BitmapFactory.decodeFile(icon);
		assertEquals(64, written.getWidth());
		assertEquals(64, written.getHeight());
		PGS.GetPlayerIcon("zz", icon);
		assertEquals("zz", next("onPlayerIconFailed"));
		// A relative target path such as b.jpg fails even for a known player.
		PGS.GetPlayerIcon("b", "b.jpg");
		assertEquals("b", next("onPlayerIconFailed"));
	}

	@Test
	public void invitations() {
		next("onConnectedToPGS");
		// The real-time invitation is added without a push and never shows up, since only
		// turn-based ones are listed.
		Games.Invitations.invitations.add(new Invitation("r1", a, Invitation.INVITATION_TYPE_REAL_TIME));
		Games.Invitations.push(new Invitation("t1", a, Invitation.INVITATION_TYPE_TURN_BASED));
		assertEquals("[{ \"inviter\": \"A\", \"id\": \"t1\"}]", next("onInvitationsLoadedSuccess"));
		Games.Invitations.push(new Invitation("t2", a, Invitation.INVITATION_TYPE_TURN_BASED));
		PGS.LoadInvitations();
		// This step swallows both the push of t2 and this load, so the next load is read on its
		// own.
		next("onInvitationsLoadedSuccess");
		PGS.LoadInvitations();
		assertEquals("[{ \"inviter\": \"A\", \"id\": \"t1\"},{ \"inviter\": \"A\", \"id\": \"t2\"}]",
				next("onInvitationsLoadedSuccess"));

		PGS.AcceptTurnBasedInvitation("t1");
		assertEquals("[{ \"id\": \"t1\"}]", next("onMatchesLoadedSuccess"));
		assertEquals("A", PGS.GetParticipantName("t1", "p_2"));
		// Accepting t1 and declining t2 each take the invitation away, so the final list is empty.
		PGS.DeclineTurnBasedInvitation("t2");
		PGS.LoadInvitations();
		assertEquals("[]", next("onInvitationsLoadedSuccess"));

		// Turn index 0 points at the signed-in player, so the pushed match is delivered and
		// reports MY_TURN.
		Games.TurnBasedMultiplayer.push(new TurnBasedMatch("m9", Arrays.asList(Games.sMe, a), 0));
		assertEquals("[{ \"id\": \"m9\"}]", next("onMatchesLoadedSuccess"));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, PGS.GetTurnStatus("m9"));
	}

	@Test
	public void turnBasedMatches() throws Exception {
		Games.PLAYERS.addAll(Arrays.asList(a, new Player("b", "B", null)));
		next("onConnectedToPGS");
		// Invitees are split on "|" and the empty pieces are dropped, so "a||b|" gives two
		// invitees. With the signed-in player that makes p_1, p_2 (A) and p_3 (b), with no
		// auto-match slots.
		PGS.CreateTurnBasedMatch("u1", "a||b|", 0, 0);
		JSONObject created = new JSONObject(next("onCreateMatchSuccess"));
		assertEquals("u1", created.getString("uuid"));
		String id = created.getString("matchId");
		List<TurnBasedMatch> matches = Games.TurnBasedMultiplayer.matches;
		assertEquals(0, matches.get(0).getAvailableAutoMatchSlots());
		assertEquals("[{ \"id\": \"p_1\"},{ \"id\": \"p_2\"},{ \"id\": \"p_3\"}]", PGS.GetParticipantIds(id));
		assertEquals("A", PGS.GetParticipantName(id, "p_2"));
		assertEquals("b", PGS.GetParticipantId(id, "p_3"));
		// An unknown participant id gives an empty string, not null.
		assertEquals("", PGS.GetParticipantId(id, "p_9"));
		assertNull(PGS.GetMatchData(id));
		PGS.LoadTurnBasedMatches();
		assertEquals("[{ \"id\": \"" + id + "\"}]", next("onMatchesLoadedSuccess"));

		// Passing the turn with data {7} to p_2 stores the data and turns the status to
		// THEIR_TURN. The next load then lists no match, as shown by the empty result.
		PGS.TakeTurn(id, new byte[] { 7 }, "p_2");
		assertArrayEquals(new byte[] { 7 }, PGS.GetMatchData(id));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, PGS.GetTurnStatus(id));
		PGS.LoadTurnBasedMatches();
		assertEquals("[]", next("onMatchesLoadedSuccess"));
		PGS.FinishTurnBasedMatch(id);
		assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, matches.get(0).getStatus());

		// With no invitees and 2 as the last argument, the match gets 2 auto-match slots.
		PGS.CreateTurnBasedMatch("u2", "", 1, 2);
		String id2 = new JSONObject(next("onCreateMatchSuccess")).getString("matchId");
		assertEquals(2, matches.get(1).getAvailableAutoMatchSlots());
		PGS.CancelTurnBasedMatch(id2);
		assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, matches.get(1).getStatus());

		// Unknown match ids give an empty id list, null data and turn status 0.
		assertEquals("", PGS.GetParticipantIds("x"));
		assertNull(PGS.GetMatchData("x"));
		assertEquals(0, PGS.GetTurnStatus("x"));
		PGS.CreateTurnBasedMatch("u3", "zz", 0, 0);
		// An unknown invitee fails the creation, and the error text carries the status, code 6004,
		// next to the uuid.
		assertEquals("{\"uuid\": \"u3\", \"error\": \"Status{statusCode=6004}\"}", next("onCreateMatchFailed"));
		PGS.SignOut();
		PGS.LoadTurnBasedMatches();
		// After signing out, a load fails through onMatchcesLoadedFailed, spelled as the code has
		// it, with the message "Exception".
		assertEquals("Exception", next("onMatchcesLoadedFailed"));
	}

	@Test
	public void achievementsAndLeaderboards() {
		next("onConnectedToPGS");
		PGS.UnlockAchievement("ach1");
		PGS.IncrementAchievement("ach2", 3);
		PGS.IncrementAchievement("ach2", 3);
		PGS.SubmitScore("lb1", 120);
		assertTrue(Games.Achievements.unlocked.contains("ach1"));
		// Two increments of 3 leave ach2 recorded at 3, not 6.
		assertEquals(3, (int) Games.Achievements.steps.get("ach2"));
		assertEquals(120L, (long) Games.Leaderboards.scores.get("lb1"));
		PGS.ShowAchievements();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started().intent.getAction());
		PGS.ShowLeaderboards();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", started().intent.getAction());
	}

	@Test
	public void sharing() throws Exception {
		// An empty image path gives a plain-text share with the message as EXTRA_TEXT.
		PGS.SharePost("hi", "", "http://x.test/p");
		Intent text = started().intent;
		assertEquals("text/plain", text.getType());
		assertEquals("hi", text.getStringExtra(Intent.EXTRA_TEXT));

		File image = new File(activity.getCacheDir(), "share.jpg");
		assertTrue(image.createNewFile());
		PGS.SharePost("pic", image.getPath(), "http://x.test/p");
		ShadowActivity.IntentForResult post = started();
		// An image share is started for result with code 1111; a RESULT_OK for 1111 deletes the
		// shared file.
		assertEquals(1111, post.requestCode);
		assertEquals(Uri.fromFile(image), post.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		activity.onActivityResult(1111, Activity.RESULT_OK, null);
		assertFalse(image.exists());

		PGS.ShareInvite("join", "/invite", "http://x.test/app");
		// The invite carries a call-to-action bundle with the INSTALL_APP label and the deep-link
		// id.
		Bundle action = started().intent.getBundleExtra("com.google.android.apps.plus.CALL_TO_ACTION");
		assertEquals("INSTALL_APP", action.getString("label"));
		assertEquals("/invite", action.getString("deepLinkId"));
	}

	@Test
	public void driveCreateFolder() {
		next("onConnectedToPGS");
		PGS.DriveCreateFolder("Saves");
		shadowOf(Looper.getMainLooper()).idle();
		List<DriveFolder> folders = Drive.DriveApi.root.children;
		// The new folder is looked for as the last child of the Drive root.
		assertEquals("Saves", folders.get(folders.size() - 1).title);
	}

	@Test
	public void location() {
		PGS.ConnectLocationService(true);
		next("onLocationServiceConnected");
		PGS.RequestLocationUpdates(1000, 500, 100);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.86785);
		here.setLongitude(151.20732);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// A fix is reported as latitude and longitude joined by a comma, with no space.
		assertEquals("-33.86785,151.20732", next("onLocationChanged"));
		PGS.ConnectLocationService(false);
		next("onLocationServiceDisconnected");
	}

	@Test
	public void snapshots() {
		next("onConnectedToPGS");
		// A cover path with no file behind it still lets the snapshot save.
		PGS.CreateSnapshot("slot1", "/no/cover.png");
		assertEquals("slot1", next("onCreateSnapshotSuccess"));
		assertTrue(Games.Snapshots.saved.get("slot1").getDescription().startsWith("updated at: "));
		PGS.DeleteSnapshot("slot1");
		assertEquals("slot1", next("onDeleteSnapshotSuccess"));
		// Deleting the same slot again fails, since it is already gone.
		PGS.DeleteSnapshot("slot1");
		assertEquals("slot1", next("onDeleteSnapshotFailed"));
		// A nonzero commit failure makes the next create report onCreateSnapshotFailed.
		Games.Snapshots.commitFailure = 7;
		PGS.CreateSnapshot("slot2", "/no/cover.png");
		assertEquals("slot2", next("onCreateSnapshotFailed"));
	}
}
