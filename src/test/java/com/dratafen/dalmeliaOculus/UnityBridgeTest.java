package com.dratafen.dalmeliaOculus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.robot.RobotStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Base64;
import java.util.Locale;

/** Unity's calls on MainActivity.unityWrapperHandler, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * The handler is the static one on MainActivity, so the same object serves every test and it
     * can be read before launch.
     */
    private final UnityWrapperHandler unity = MainActivity.unityWrapperHandler;
    private MainActivity activity;
    private RobotStandIn robot;
    /**
     * Only the serial-number test starts an account server; close() stops it when set.
     */
    private AccountServer accounts;

    @Before
    public void launch() throws Exception {
        UnityStart.rememberRobot();
        activity = AppHost.launch().get();
        // Names "root" as the object Unity messages go to; every expected message below starts
        // with it.
        unity.Unity2Platform_InitScanLib("root");
    }

    @After
    public void close() {
        AppHost.shutDown();
        if (robot != null) {
            robot.stop();
        }
        if (accounts != null) {
            accounts.stop();
        }
        // Removes the exit-catching security manager of the language test; setting null is
        // harmless for tests that never set one.
        System.setSecurityManager(null);
        // The language test switches the default locale to Taiwan; it is put back to US here.
        Locale.setDefault(Locale.US);
    }

    /** Runs the main looper (its clock moving) until Unity gets a message containing text. */
    private static String await(String text, long ms) {
        // awaitUnity returns null on timeout, and the failure message then lists every message
        // Unity did get.
        String message = AppHost.awaitUnity(text, ms);
        assertNotNull("Unity got no " + text + " in " + AppHost.unityMessages(), message);
        return message;
    }

    /** Connects as Unity does when it comes to the front: the saved robot is reconnected. */
    private void connect() throws Exception {
        robot = UnityStart.robot().storage(Files.createTempDirectory("robot").toFile()).start();
        unity.Unity2Platform_SetRobotType("12", "1");
        unity.Unity2Platform_SetAutoReConnect(true);
        unity.Unity2Platform_ScanLibEnterForward("");
        await("root.Platform2Unity_OnConnectResultCB(Connect)", 10000);
    }

    @Test
    public void initScanLibNamesTheTargetOfLaterMessages() {
        unity.Unity2Platform_InitScanLib("Bridge");
        unity.Unity2Platform_GetStm32VersionData();
        // The STM32 answer goes to "Bridge", not "root", showing that InitScanLib renames the
        // target of later messages.
        await("Bridge.Platform2Unity_OnGetStm32(", 1000);
    }

    @Test
    public void reconnectsToTheSavedRobotReportsHeartbeatsAndDisconnects() throws Exception {
        connect();
        // After connect the app reports the robot's address, then the versions and run state that
        // follow its heartbeats, each given up to 3 s.
        await("root.Platform2Unity_OnGetIp(" + AppHost.ROBOT_ADDRESS + ")", 1000);
        await("root.Platform2Unity_OnGetBrainVersion(523)", 3000);
        await("root.Platform2Unity_OnGetProgrammeRunState(0)", 3000);
        await("root.Platform2Unity_OnStmVersion(1.0.0.8)", 3000);
        await("root.Platform2Unity_OnStmLanguage(0)", 3000);

        unity.Unity2Platform_DisConnect();
        await("root.Platform2Unity_OnConnectResultCB(Disconnect)", 5000);
        // After the Disconnect callback the TCP task no longer keeps the connection alive.
        assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
    }

    @Test
    public void switchingTheAppTypeReconnectsAndQueuesTheUpdateTasksEveryTime() throws Exception {
        connect();
        for (int i = 0; i < 4; i++) {
            // Messages, log and received frames are cleared each round, so every assertion counts
            // only this switch.
            AppHost.unityMessages().clear();
            ShadowLog.clear();
            robot.clearReceived();
            // The app type alternates: 2 - i % 2 gives 2, 1, 2, 1 for i = 0..3, and every switch
            // must disconnect and then reconnect.
            unity.Unity2Platform_SwitchRobotAppType("12", String.valueOf(2 - i % 2));
            await("root.Platform2Unity_OnConnectResultCB(Disconnect)", 5000);
            await("root.Platform2Unity_OnConnectResultCB(Connect)", 5000);
            // The first search is answered: its receive socket was bound before it went out.
            assertEquals("searches of switch " + i, 1, robot.getReceived().stream()
                    .filter(frame -> frame.channel.equals("udp7777") && frame.cmd2 == 0x50).count());
            // AppHost.await polls the log under LogMgr.TAG for up to 3 s for the line the app
            // writes when it starts adding its tasks after connecting.
            assertTrue("no update tasks", AppHost.await(() -> ShadowLog.getLogsForTag(LogMgr.TAG).stream()
                    .anyMatch(log -> log.msg.equals("连接成功开始添加任务栈")), 3000));
        }
    }

    @Test
    public void sendDataReachesTheRobotAndItsReplyComesBackBase64() throws Exception {
        connect();
        byte[] frame = {(byte) 0xAA, 0x55, 0, 14, 12, 0x03, 0x07, 0, 0, 0, 0, 0x01, 0x02, 0};
        // The last byte is a checksum: each earlier byte is added into it with byte wraparound,
        // 0xAA + 0x55 + 14 + 12 + 3 + 7 + 1 + 2 = 294, kept as 294 - 256 = 38 (0x26).
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] += frame[i];
        }
        unity.Unity2Platform_SendData(frame);
        AppHost.pump(0);
        RobotStandIn.Frame got = robot.waitFor(0x03, 0x07, 3000);
        assertNotNull(got);
        assertArrayEquals(new byte[] {1, 2}, got.payload);
        // Wall-clock deadline of 3 s; each pass rescans all recorded messages because pumping may
        // add new ones.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            for (String message : AppHost.unityMessages()) {
                if (message.startsWith("root.Platform2Unity_OnReceiveDataSuccessIn9999(")) {
                    // The Base64 text starts after "("; the MIME decoder skips characters outside
                    // the Base64 alphabet, such as the closing ")" and line breaks.
                    byte[] reply = Base64.getMimeDecoder().decode(message.substring(message.indexOf('(') + 1));
                    // & 0xFF turns the signed byte back into 0..255 so it can equal 0xA1; 0x07
                    // fits a byte and compares directly.
                    if ((reply[5] & 0xFF) == 0xA1 && reply[6] == 0x07) {
                        robot.sendScreenData(robot.buildFrame(0x30, 0x01, new byte[] {5}));
                        assertNotNull("display data from 8686",
                                AppHost.awaitUnity("root.Platform2Unity_OnReceiveScreenDataSuccess8686(", 3000));
                        return;
                    }
                }
            }
            AppHost.pump(20);
        }
        fail("no A1 07 reply reached Unity");
    }

    @Test
    public void sendsAProgramFileAndReportsAMissingOne() throws Exception {
        connect();
        unity.Unity2Platform_SendBrainDData(new File("src/main/assets/sample.txt").getAbsolutePath());
        AppHost.pump(0);
        await("root.Platform2Unity_OnDownloadFileProgress(1.0)", 5000);
        await("root.Platform2Unity_OnDownloadFileResult(1)", 3000);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/sample.txt").toPath()),
                Files.readAllBytes(robot.getReceivedFile("sample.txt").toPath()));

        // Cleared so the next wait sees only the outcome for the missing file.
        AppHost.unityMessages().clear();
        unity.Unity2Platform_SendFileToRobot("/no/such/program.bin", 4, 1);
        AppHost.pump(0);
        await("root.Platform2Unity_OnDownloadFileResult(0)", 5000);
    }

    @Test
    public void sendsAudioToTheRobotAndReportsAMissingFile() throws Exception {
        connect();
        File audio = new File("src/main/assets/sample.txt");
        unity.Unity2Platform_SendMP3ToRobot(audio.getAbsolutePath(), 1);
        // Audio progress is reported as 100 here, where the program transfer above reports 1.0.
        await("root.Platform2Unity_OnDownloadFileProgress(100)", 5000);
        assertTrue(robot.getReceivedFile("sample.txt").isFile());

        unity.Unity2Platform_SendMP3ToRobot("/no/such/song.mp3", 1);
        await("root.Platform2Unity_OnDownloadFileResult(0)", 2000);
    }

    @Test
    public void reportsVersionsAndUploadsTheRobotsSerialNumber() throws Exception {
        // Started first so it is listening before the app connects and reports the robot.
        accounts = new AccountServer();
        accounts.start();
        connect();
        // The connect success the app posted runs (it sets the STM32 version aside until the next heartbeat).
        AppHost.pump(0);
        // Cleared after the posted success runs, so the version awaited next must come from a
        // later heartbeat.
        AppHost.unityMessages().clear();
        await("root.Platform2Unity_OnStmVersion(1.0.0.8)", 3000);
        unity.Unity2Platform_GetStm32VersionData();
        await("root.Platform2Unity_OnGetStm32(1.0.0.8)", 1000);
        assertEquals("1.0", unity.Unity2Platform_GetPackVersionNum());
        assertEquals("/sdcard/dalmelia/com.dalmelia.learn.Mbrain/", unity.Unity2Platform_GetPackGroupUrl());

        // One 5 s deadline covers both loops: the serial number reaching DalmeliaConnector, then
        // the report reaching the account server.
        long end = System.currentTimeMillis() + 5000;
        while (DalmeliaConnector.getConnector().getRobotSN() == null) {
            assertTrue("no serial number", System.currentTimeMillis() < end);
            AppHost.pump(50);
        }
        // UpdateRobotInfo is called only once the serial number is known, so the report can carry
        // it.
        unity.Unity2Platform_UpdateRobotInfo("12");
        while (accounts.robotReports().isEmpty()) {
            assertTrue("no robot report", System.currentTimeMillis() < end);
            AppHost.pump(50);
        }
        assertEquals("12", accounts.robotReports().get(0).robotType);
        assertEquals(robot.getSerialNumber(), accounts.robotReports().get(0).sn);
    }

    @Test
    public void answersTheLanguageAndOpensOtherAppsOrSaysTheyAreMissing() {
        // With the default locale set to Taiwan, GetIsLanguageTW answers 1.
        Locale.setDefault(Locale.TAIWAN);
        unity.Unity2Platform_GetIsLanguageTW("");
        await("root.IsLanguageTW(1)", 1000);

        // checkActivities(true) makes starting an activity that nothing installed resolves fail,
        // as on a device without the other apps; the handler then returns false or sends NoScratch
        // and NoChart.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(unity.Unity2Platform_JumpToVirtualApp("a.bin"));
        unity.Unity2Platform_SkipToScratch();
        await("root.Platform2Unity_NoScratch()", 1000);
        unity.Unity2Platform_SkipToChart();
        await("root.Platform2Unity_NoChart()", 1000);

        // Turns System.exit into a Quit exception so the test process survives; the empty
        // checkPermission allows everything else, including close() removing this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new UnityStart.Quit(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            unity.Unity2Platform_QuitApplication();
            fail("the app did not quit");
        } catch (UnityStart.Quit quit) {
            assertEquals(0, quit.status);
        }
    }

    @Test
    public void copiesAFileTheAppShipsAndRefusesAMissingOne() throws Exception {
        // The parent "dir" does not exist yet, so a true result also shows the copy creates it.
        File target = new File(Files.createTempDirectory("copy").toFile(), "dir/sample.txt");
        assertTrue(unity.Unity2Platform_CopyFileFromAssets("sample.txt", target.getPath(), true));
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/sample.txt").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // A missing asset returns false and leaves the copy made above in place.
        assertFalse(unity.Unity2Platform_CopyFileFromAssets("no-such.txt", target.getPath(), true));
        assertTrue(target.isFile());
    }

    @Test
    public void userCentreAndVideoWindowCallsReachTheirClasses() {
        // No user is logged in at start, and GotoUserCenter opens the login module's
        // TransparentActivity.
        assertFalse(unity.Unity2Platform_IsUserLogin());
        unity.Unity2Platform_GotoUserCenter();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.dalmelia.learn.loginmodule.TransparentActivity", opened.getComponent().getClassName());

        // The video window calls are only checked for not throwing; pumping 100 ms lets anything
        // they posted run too.
        unity.Unity2Platform_OpenRTSP();
        unity.Unity2Platform_UpdateWindowOrientation(0, 400, 300, 100);
        unity.Unity2Platform_CloseRTSP();
        AppHost.pump(100);
    }
}
