/*
 * Starts the menu-driven report flow for a player who named a target. It checks in order that
 * setup is complete, that the player has no session already, and that the policy engine allows the
 * report; only then does it register a session and open the category menu. Each refusal sends a
 * prefixed message, and a missing session manager stops the flow silently. Every path returns
 * true, so the command counts as handled either way.
 */
package com.dalvatix.minecraft.command;

import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.gui.CategoryMenuBuilder;
import com.dalvatix.minecraft.gui.ReportSessionManager;
import com.dalvatix.minecraft.service.CategoryService;
import com.dalvatix.minecraft.service.PolicyEngine;
import com.dalvatix.minecraft.service.PolicyResult;
import com.dalvatix.minecraft.util.MessageUtil;

import org.bukkit.entity.Player;

final class ReportCommandSupport {

    private ReportCommandSupport() {
    }

    static boolean startGuiSession(DalvaTixPlugin plugin, Player player, String target) {
        PluginConfig config = plugin.getPluginConfig();
        if (!config.isConfigured()) {
            player.sendMessage(MessageUtil.prefixed(
                    config.getMessages().getPrefix(),
                    config.getMessages().getSetupIncomplete()));
            return true;
        }

        ReportSessionManager sessionManager = plugin.getReportSessionManager();
        if (sessionManager == null) {
            return true;
        }
        if (sessionManager.hasActiveSession(player.getUniqueId())) {
            player.sendMessage(MessageUtil.prefixed(
                    config.getMessages().getPrefix(),
                    config.getMessages().getGuiAlreadyActive()));
            return true;
        }

        PolicyEngine policyEngine = plugin.getPolicyEngine();
        if (policyEngine != null) {
            // Policy runs before the session is registered, so a denied attempt leaves no session
            // behind.
            PolicyResult policyResult = policyEngine.evaluate(player.getUniqueId(), player.getName(), target);
            if (!policyResult.isAllowed()) {
                // The policy's reason replaces "%s" in the configured denial text.
                String msg = config.getMessages().getPolicyDenied().replace("%s", policyResult.reason());
                player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(), msg));
                return true;
            }
        }

        // The session must exist before the menu opens, because GuiListener ignores clicks in
        // report menus when the player has no session.
        sessionManager.start(player.getUniqueId(), target);
        CategoryService categoryService = plugin.getCategoryService();
        // Categories come from the category service when one exists, otherwise from the configured
        // display list.
        CategoryMenuBuilder builder = new CategoryMenuBuilder(
                plugin,
                categoryService != null ? categoryService.getCategories() : config.getCategoryDisplays(),
                config.getMessages().getGuiCategoryTitle());
        player.openInventory(builder.build());
        return true;
    }
}
