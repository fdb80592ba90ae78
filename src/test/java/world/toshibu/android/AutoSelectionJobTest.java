package world.toshibu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Automatic server choice: eligible candidates probed by the core, the answering one connected. */
@RunWith(RobolectricTestRunner.class)
public class AutoSelectionJobTest {
    @Test
    public void automaticConnectProbesAndConnectsAnAnsweringServer() throws Exception {
        try (AccountService service = new AccountService(180)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.core(activity);
            SubscriptionAccount account = SubscriptionAccount.get(activity);
            Screens.signIn(account, service, "auto@example.com");
            Screens.network(activity, true);
            TunnelService.connect(activity);
            Screens.startService(activity);
            Screens.await("online");
            // FI is not auto-eligible in the catalog; NL and DE pass the core's eligibility and
            // get their profiles.
            java.util.List<String> candidates = account.candidates(account.revision()).values()
                    .stream().map(l -> l.name).toList();
            assertEquals(java.util.List.of("\uD83C\uDDF3\uD83C\uDDF1 Нидерланды", "\uD83C\uDDE9\uD83C\uDDEA Германия"),
                    candidates);
            // The core probed them through the probe socket; the first that answered is connected.
            assertEquals("online", TunnelService.snapshot().state);
            assertTrue(TunnelService.snapshot().resolved, candidates.contains(TunnelService.snapshot().resolved));
        }
    }
}
