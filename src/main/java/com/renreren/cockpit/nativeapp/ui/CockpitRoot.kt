/*
 * Builds the app's single top-level UI: it creates one of each screen's view models from the
 * objects held by CockpitApplication, keeps the current destination in saveable state and swaps
 * full-screen content on it. Only the chat destination is wrapped in a modal drawer that lists
 * conversations and leads to the other screens. The other destinations get an onBack that sets the
 * destination back to Chat. The tools and project screens can push text into the chat draft
 * through injectToChat. A welcome splash is layered above everything until it is dismissed.
 */
package com.renreren.cockpit.nativeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renreren.cockpit.nativeapp.CockpitApplication
import com.renreren.cockpit.nativeapp.data.ProviderConfig
import com.renreren.cockpit.nativeapp.ui.agents.AgentsScreen
import com.renreren.cockpit.nativeapp.ui.agents.AgentsViewModel
import com.renreren.cockpit.nativeapp.ui.avatar.WelcomeSplash
import com.renreren.cockpit.nativeapp.ui.canva.CanvaScreen
import com.renreren.cockpit.nativeapp.ui.chat.ChatScreen
import com.renreren.cockpit.nativeapp.ui.chat.ChatViewModel
import com.renreren.cockpit.nativeapp.ui.drawer.ConversationDrawer
import com.renreren.cockpit.nativeapp.ui.image.ImageGenScreen
import com.renreren.cockpit.nativeapp.ui.notes.NotesScreen
import com.renreren.cockpit.nativeapp.ui.notes.NotesViewModel
import com.renreren.cockpit.nativeapp.ui.project.ProjectScreen
import com.renreren.cockpit.nativeapp.ui.project.ProjectViewModel
import com.renreren.cockpit.nativeapp.ui.settings.ModelSheet
import com.renreren.cockpit.nativeapp.ui.settings.SettingsScreen
import com.renreren.cockpit.nativeapp.ui.settings.SettingsViewModel
import com.renreren.cockpit.nativeapp.ui.tools.ToolsScreen
import com.renreren.cockpit.nativeapp.ui.tools.ToolsViewModel
import kotlinx.coroutines.launch

/** The app's root: switches between screens; the chat sits in a ModalNavigationDrawer over the conversation list. */
@Composable
fun CockpitRoot(app: CockpitApplication, modifier: Modifier = Modifier) {
    // Each view model is kept by remember, so it lives as long as CockpitRoot stays in the
    // composition; unlike the destination below, it is created anew if the composition is rebuilt,
    // for example after the activity is recreated.
    val chatViewModel = remember {
        ChatViewModel(
            appContext = app.applicationContext,
            dao = app.database.conversationDao(),
            chatRepository = app.chatRepository,
            settingsRepository = app.settingsRepository,
            modelService = app.modelService,
            openRouterService = app.openRouterService,
            personaRepository = app.personaRepository,
            apiKeyStore = app.apiKeyStore,
        )
    }
    // Receives the same app-owned key store, settings repository, model service and OpenRouter
    // service objects as the chat view model.
    val settingsViewModel = remember {
        SettingsViewModel(
            appContext = app.applicationContext,
            apiKeyStore = app.apiKeyStore,
            settingsRepository = app.settingsRepository,
            backupManager = app.backupManager,
            fullBackupManager = app.fullBackupManager,
            openRouterService = app.openRouterService,
            modelService = app.modelService,
            noteDao = app.database.noteDao(),
            personaDao = app.database.personaDao(),
        )
    }
    val agentsViewModel = remember {
        AgentsViewModel(personaRepository = app.personaRepository, settingsRepository = app.settingsRepository)
    }
    // Notes and settings both get their DAO from app.database.noteDao().
    val notesViewModel = remember { NotesViewModel(noteDao = app.database.noteDao()) }
    val toolsViewModel = remember { ToolsViewModel() }
    val projectViewModel = remember {
        ProjectViewModel(
            appContext = app.applicationContext,
            repository = app.projectRepository,
        )
    }
    // Current destination and splash visibility survive configuration changes.
    var screen by rememberSaveable { mutableStateOf(AppScreen.Chat) }
    // Starts true so the splash shows on first launch; being saveable, a dismissal holds across
    // configuration changes.
    var showSplash by rememberSaveable { mutableStateOf(true) }
    // Each collected flow recomposes CockpitRoot on every emission, even while a screen other than
    // Chat is showing.
    val conversations by chatViewModel.conversations.collectAsState()
    val ui by chatViewModel.ui.collectAsState()
    val settings by chatViewModel.settings.collectAsState()
    val messages by chatViewModel.messages.collectAsState()
    // One drawer state is shared by the chat drawer, goTo and injectToChat, so closing it from any
    // of them affects the same drawer.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Switches to the target screen and closes the drawer.
    fun goTo(target: AppScreen) {
        screen = target
        // The close is launched because it is a suspend animation; since drawerState outlives the
        // Chat branch, closing it here means the drawer is shut when the user returns to the chat.
        scope.launch { drawerState.close() }
    }

    // Puts tool output into the chat draft and returns to the chat.
    fun injectToChat(text: String) {
        // Hands the text to the chat view model first, then switches destination, so the draft is
        // waiting when the chat screen is composed.
        chatViewModel.applyDraftFromTool(text)
        screen = AppScreen.Chat
        scope.launch { drawerState.close() }
    }

    // Screens and the splash share this full-size Box; later children draw above earlier ones.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Only the Chat branch builds the drawer; every other branch shows its screen full size,
        // and leaving it is done through its onBack.
        when (screen) {
            AppScreen.Settings -> {
                // Keyed on screen, the lambda is rebuilt when the destination changes; calling it
                // sets screen to Chat, which recomposes this when into the Chat branch.
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                SettingsScreen(viewModel = settingsViewModel, apiKeyStore = app.apiKeyStore, onBack = onBack)
            }
            AppScreen.Agents -> {
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                AgentsScreen(viewModel = agentsViewModel, onBack = onBack)
            }
            AppScreen.Notes -> {
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                NotesScreen(viewModel = notesViewModel, onBack = onBack)
            }
            AppScreen.Tools -> {
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                // The keys stay the same object across recompositions here, so one lambda instance
                // is kept and passed on for as long as this branch is shown.
                val onUseInChat = remember(chatViewModel, scope, drawerState) {
                    { text: String -> injectToChat(text) }
                }
                ToolsScreen(viewModel = toolsViewModel, onBack = onBack, onSendToChat = onUseInChat)
            }
            AppScreen.Project -> {
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                val onUseInChat = remember(chatViewModel, scope, drawerState) {
                    { text: String -> injectToChat(text) }
                }
                ProjectScreen(viewModel = projectViewModel, onBack = onBack, onInjectChat = onUseInChat)
            }
            AppScreen.Image -> {
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                ImageGenScreen(onBack = onBack)
            }
            AppScreen.Canva -> {
                val onBack = remember(screen) { { screen = AppScreen.Chat } }
                CanvaScreen(onBack = onBack)
            }
            AppScreen.Chat -> {
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    drawerContent = {
                        ModalDrawerSheet {
                            // New and selected conversations are applied to the chat view model
                            // and then only the drawer closes, leaving the chat in place; every
                            // open callback goes through goTo, which changes the destination and
                            // also closes the drawer.
                            ConversationDrawer(
                                conversations = conversations,
                                activeId = ui.conversationId.orEmpty(),
                                onNewConversation = {
                                    chatViewModel.newConversation()
                                    scope.launch { drawerState.close() }
                                },
                                onSelect = { c ->
                                    chatViewModel.selectConversation(c.id, c.title)
                                    scope.launch { drawerState.close() }
                                },
                                onOpenSettings = { goTo(AppScreen.Settings) },
                                onOpenAgents = { goTo(AppScreen.Agents) },
                                onOpenNotes = { goTo(AppScreen.Notes) },
                                onOpenTools = { goTo(AppScreen.Tools) },
                                onOpenProject = { goTo(AppScreen.Project) },
                                onOpenImage = { goTo(AppScreen.Image) },
                                onOpenCanva = { goTo(AppScreen.Canva) },
                            )
                        }
                    },
                ) {
                    // Opening the drawer is launched in the composition scope because
                    // drawerState.open() suspends.
                    ChatScreen(
                        viewModel = chatViewModel,
                        // Without a selected conversation the chat shows its empty state.
                        messages = if (ui.conversationId == null) emptyList() else messages,
                        onOpenDrawer = { scope.launch { drawerState.open() } },
                    )
                    // The model sheet is composed next to the chat screen and shown only while
                    // ui.showModelSheet is true; each callback forwards to the chat view model,
                    // and the filter value comes from the settings flow rather than the UI state.
                    ModelSheet(
                        visible = ui.showModelSheet,
                        providers = ProviderConfig.all,
                        selectedProviderId = ui.providerId,
                        models = ui.models,
                        selectedModelId = ui.modelId,
                        orModeFilter = settings.orModeFilter,
                        orTierBadge = ui.orTierBadge,
                        isLoading = ui.modelsLoading,
                        onDismiss = { chatViewModel.closeModelSheet() },
                        onProviderChange = { chatViewModel.selectProvider(it) },
                        onSelect = { chatViewModel.selectModel(it) },
                        onRefresh = { chatViewModel.refreshModels() },
                        onFilterChange = { chatViewModel.setOrModeFilter(it) },
                    )
                }
            }
        }
        // Keyed on showSplash so a new lambda is made whenever the flag changes; running it sets
        // the saveable flag to false.
        val onDismissSplash = remember(showSplash) {
            { showSplash = false }
        }
        // Placed last in the Box so that, while visible, the splash draws over whichever screen is
        // current.
        WelcomeSplash(visible = showSplash, onDismiss = onDismissSplash)
    }
}
