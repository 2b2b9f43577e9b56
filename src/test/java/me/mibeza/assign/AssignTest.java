/*
 * Drives the plug-in through a StandInServer with scripted console lines and compares the exact
 * text printed: tagged player messages, sounds, broadcasts, and an allowed or cancelled verdict
 * for each hit, shot, block place or bucket use. Since run clears the buffer first, each expected
 * string lists all output of its lines, in order. AssignCMD keeps its state in static members, and
 * the server loads the plug-in through this class's own loader, so that state outlives each server
 * and start resets it before building a fresh one.
 */
package me.mibeza.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import me.mibeza.assign.commands.AssignCMD;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Starts the plug-in in the stand-in server, as the README's start does, and drives it with console lines. */
class AssignTest {
    private static final File CONFIG = new File("target/test-plugins/Assign/config.yml");
    private static final String NO_DAMAGE = "§cYou may only hurt your own opponent.\n";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // These members are static, so a switch, pairing or list left by the previous test would
        // otherwise carry into this one; the config file is deleted so saveDefaultConfig writes it
        // afresh.
        AssignCMD.setAssignating(false);
        AssignCMD.getAssignFight().clear();
        AssignCMD.getAssignedFights().clear();
        AssignCMD.all.clear();
        CONFIG.delete();
        server = new StandInServer(getClass().getClassLoader(), new File("target/test-plugins"), new PrintStream(out, true, "UTF-8"));
        // Alice joins as an op and Bob joins 3 blocks along x in the same world; the next run
        // drops their join output.
        run("join Alice world 0 64 0 op", "join Bob world 3 64 0");
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString("UTF-8");
    }

    private void pairAliceAndBobWithCarolAt(String place) throws Exception {
        // Carol joins at the given x y z as an unpaired bystander, then Alice switches
        // assignations on and pairs herself with Bob.
        run("join Carol world " + place, "Alice /assign true", "Alice /assign Alice Bob");
    }

    @Test
    void startWritesDefaultConfig() {
        assertTrue(CONFIG.exists());
    }

    @Test
    void usageForNoOrUnknownArgument() throws Exception {
        String usage = run("Alice /assign");
        assertEquals(6, usage.split("\n").length);
        assertTrue(usage.contains("/assign roulette"));
        assertEquals(usage, run("Alice /assign maybe"));
    }

    @Test
    void consoleSenderDoesNothing() throws Exception {
        // The console gets no reply, and the later hit is still allowed, so nothing was switched
        // on.
        assertEquals("", run("console /assign true"));
        assertEquals("allowed\n", run("hit Alice Bob"));
    }

    @Test
    void turnOn() throws Exception {
        assertEquals("[Alice] §aAssignations are now on.\n", run("Alice /assign true"));
    }

    @Test
    void turnOffWhenOffAndWhenOn() throws Exception {
        assertEquals("[Alice] §cAssignations are off.\n", run("Alice /assign false"));
        run("Alice /assign true", "Alice /assign Alice Bob");
        assertEquals("[Alice] §cAssignations are now off, and every pairing is cleared.\n", run("Alice /assign false"));
        // Bob and Alice can be paired again, so switching off dropped the earlier pairing.
        assertTrue(run("Alice /assign true", "Alice /assign Bob Alice").contains("Paired §eBob"));
    }

    @Test
    void pairByHand() throws Exception {
        run("Alice /assign true");
        // Expected order: confirmation to the sender, a LEVEL_UP sound for each player, a
        // broadcast, then each player told their opponent.
        assertEquals("[Alice] §aPaired §eAlice §awith §eBob§a.\n[Alice] sound LEVEL_UP\n[Bob] sound LEVEL_UP\n"
                + "[broadcast] §6Alice §7will fight §6Bob§7!\n[Alice] §aYour opponent is §eBob§a.\n[Bob] §aYour opponent is §eAlice§a.\n",
                run("Alice /assign Alice Bob"));
    }

    @Test
    void pairByHandRefusals() throws Exception {
        assertEquals("[Alice] §cTurn assignations on first: /assign true\n", run("Alice /assign Alice Bob"));
        pairAliceAndBobWithCarolAt("1 64 1");
        assertEquals("[Alice] §cBoth players must be online.\n", run("Alice /assign Carol Dave"));
        assertEquals("[Alice] §cBob already has an opponent.\n", run("Alice /assign Carol Bob"));
        assertEquals("", run("Alice /assign Carol Dave Eve"));
    }

    @Test
    void roulettePairsTwoEligiblePlayersAfter100Ticks() throws Exception {
        assertEquals("[Alice] §cAssignations are off.\n", run("Alice /assign roulette"));
        // Only Bob and Carol may end up paired, so the test expects the op Alice, creative Dave,
        // Eve in the nether and Frank with assign.staff to be passed over.
        run("Alice /assign true", "join Carol deathmatch 0 64 0", "join Dave world 0 64 0 creative",
                "join Eve nether 0 64 0", "join Frank world 0 64 0 assign.staff");
        String paired = "";
        // Up to 50 rounds, since a round may end with no output; each round expects silence for 99
        // ticks, so output first appears on the 100th.
        for (int i = 0; i < 50 && paired.isEmpty(); i++) {
            assertEquals("", run("Alice /assign roulette", "tick 99"));
            paired = run("tick 1");
        }
        assertTrue(paired.startsWith("[Alice] §aPaired §eBob §awith §eCarol§a.\n")
                || paired.startsWith("[Alice] §aPaired §eCarol §awith §eBob§a.\n"), paired);
        assertEquals("allowed\n", run("hit Bob Carol"));
    }

    @Test
    void meleeGuard() throws Exception {
        assertEquals("allowed\n", run("hit Bob Alice"));
        pairAliceAndBobWithCarolAt("1 64 1");
        assertEquals("allowed\nallowed\n", run("hit Alice Bob", "hit Bob Alice"));
        assertEquals("[Carol] " + NO_DAMAGE + "cancelled\n", run("hit Carol Bob"));
        // A paired player hitting a bystander is reminded of the opponent before the refusal.
        assertEquals("[Bob] §cYour opponent is §eAlice§c.\n[Bob] " + NO_DAMAGE + "cancelled\n", run("hit Bob Carol"));
        // Rejoining replaces Bob's player object but keeps his UUID, which the server derives from
        // the name, and hits between him and Alice stay allowed.
        run("join Bob world 3 64 0");
        assertEquals("allowed\n", run("hit Alice Bob"));
    }

    @Test
    void arrowGuard() throws Exception {
        pairAliceAndBobWithCarolAt("1 64 1");
        assertEquals("allowed\n", run("shoot Alice Bob"));
        assertEquals("[Carol] " + NO_DAMAGE + "cancelled\n", run("shoot Carol Bob"));
        assertEquals("[Bob] §cYour opponent is §eAlice§c.\n[Bob] " + NO_DAMAGE + "cancelled\n", run("shoot Bob Carol"));
        run("join Bob world 3 64 0");
        assertEquals("allowed\n", run("shoot Alice Bob"));
        run("Alice /assign false");
        assertEquals("allowed\n", run("shoot Carol Bob"));
    }

    @Test
    void killByOpponentEndsTheFight() throws Exception {
        pairAliceAndBobWithCarolAt("1 64 1");
        String win = "§6Alice §7won the fight against §6Bob§7.\n";
        // Loser first, then winner, then one line to each online player in join order, Carol
        // included, rather than a broadcast.
        assertEquals("[Bob] §cAlice won your fight.\n[Alice] §aYou won your fight against §eBob§a.\n"
                + "[Alice] " + win + "[Bob] " + win + "[Carol] " + win, run("kill Bob Alice"));
        assertTrue(run("Alice /assign Bob Alice").contains("Paired"));
    }

    @Test
    void deathWithoutKillerOrByAnUnpairedKiller() throws Exception {
        pairAliceAndBobWithCarolAt("10 64 0");
        // A death with no killer changes nothing the guard sees: Bob's hit on Alice right after is
        // still allowed.
        assertEquals("allowed\n", run("kill Bob", "hit Bob Alice"));
        assertEquals("[Bob] §cCarol won your fight.\n", run("kill Bob Carol"));
        // No opponent reminder comes before this refusal, so Bob no longer has an opponent.
        assertEquals("[Bob] " + NO_DAMAGE + "cancelled\n", run("hit Bob Alice"));
        // Alice still has Bob as her opponent, so she does not count as a bystander to him.
        assertEquals("allowed\nallowed\n", run("place Bob FIRE 2 64 0", "bucket Bob 2 64 0"));
    }

    /** Carol, unpaired, is refused beside Alice and Bob only while assignations are on; Alice, once paired, is not. */
    private void assertGuarded(String byCarol, String byAlice) throws Exception {
        run("join Carol world 1 64 1");
        assertEquals("allowed\n", run(byCarol));
        run("Alice /assign true");
        assertEquals("cancelled\n", run(byCarol));
        run("Alice /assign Alice Bob");
        assertEquals("allowed\n", run(byAlice));
    }

    @Test
    void fireGuard() throws Exception {
        assertGuarded("place Carol FIRE 2 64 0", "place Alice FIRE 2 64 0");
    }

    @Test
    void bucketGuard() throws Exception {
        assertGuarded("bucket Carol 2 64 0", "bucket Alice 2 64 0");
    }

    @Test
    void fireAndBucketReach() throws Exception {
        run("Alice /assign true", "join Carol world 10 64 0");
        // Carol stands at x 10; fire and bucket at x 8, 5 blocks from Bob, and at 3 53 0, 11 below
        // him, are all allowed.
        assertEquals("allowed\nallowed\nallowed\nallowed\n",
                run("place Carol FIRE 8 64 0", "bucket Carol 8 64 0", "place Carol FIRE 3 53 0", "bucket Carol 3 53 0"));
        // At 3 54 0, 10 below Bob, flint and steel in hand or a bucket is refused, but stone
        // placed with stone in hand is allowed.
        assertEquals("cancelled\ncancelled\nallowed\n",
                run("place Carol STONE 3 54 0 FLINT_AND_STEEL", "bucket Carol 3 54 0", "place Carol STONE 3 54 0"));
    }

    @Test
    void joinNoticeForOpsOnly() throws Exception {
        String notice = run("join Dave world 0 64 0 op");
        assertEquals(2, notice.split("\n").length);
        assertTrue(notice.startsWith("[Dave] ") && notice.contains("\n[Dave] http"));
        assertEquals("", run("join Eve world 0 64 0"));
    }
}
